package org.fenberex.dialmyapp.api;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * What the host app decides about the SDK's behaviour.
 */
public interface IConfiguration {
    interface LinkHandler {
        void handleLink(Uri uri);
    }

    boolean canRegisterPush();

    File getFilesDir(Context context);

    /**
     * Null when the host handles no links itself.
     */
    LinkHandler getLinkHandler();

    /**
     * The action of the host's own phone-permission screen; empty or null for the SDK's.
     */
    String getPhonePermissionIntentAction();

    /**
     * Profiles shipped with the host as JSON; null when there are none.
     */
    String getPredefinedJsonContent(Context context);

    String getUserAgentStringPrefix(Context context);

    boolean shouldCreateShortcut();

    boolean shouldDiscoverTelcelPhoneNumberOverWebPage();

    boolean shouldFilterUserPhoneNumber();

    boolean shouldPlayFirstSoundDuringInterception();

    boolean shouldPlaySecondSoundDuringInterception();

    boolean shouldShowHuaweiDialog();
}
