package org.fenberex.dialmyapp.configuration;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.fenberex.dialmyapp.api.IConfiguration;

/**
 * The configuration every SDK application uses.
 */
public class ConfigurationDefault implements IConfiguration {
    public ConfigurationDefault() {
    }

    @Override
    public boolean canRegisterPush() {
        return false;
    }

    @Override
    public File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    @Override
    public LinkHandler getLinkHandler() {
        return null;
    }

    @Override
    public String getPhonePermissionIntentAction() {
        return null;
    }

    @Override
    public String getPredefinedJsonContent(Context context) {
        return null;
    }

    @Override
    public String getUserAgentStringPrefix(Context context) {
        return context.getPackageName();
    }

    @Override
    public boolean shouldCreateShortcut() {
        return false;
    }

    @Override
    public boolean shouldDiscoverTelcelPhoneNumberOverWebPage() {
        return false;
    }

    @Override
    public boolean shouldFilterUserPhoneNumber() {
        return false;
    }

    @Override
    public boolean shouldPlayFirstSoundDuringInterception() {
        return false;
    }

    @Override
    public boolean shouldPlaySecondSoundDuringInterception() {
        return false;
    }

    /**
     * The protected-apps hint only concerns Huawei devices.
     */
    @Override
    public boolean shouldShowHuaweiDialog() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
