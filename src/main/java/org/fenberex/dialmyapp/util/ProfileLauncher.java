package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class ProfileLauncher {
    /** Remembers when the user skipped the page of this profile (ProfilePlugin "onSkipClick"). */
    public static void saveSkipEventTime(Context context, String profile) {
        new PreferencesHolder(context).putLong("DMA_SKIP_EVENT_TIME_" + profile, System.currentTimeMillis());
    }
}
