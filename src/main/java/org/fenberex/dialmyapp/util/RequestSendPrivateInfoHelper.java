package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.preference.PreferenceManager;

import org.fenberex.obfuscated.FeatureFlags;

/**
 * The user's approval to send private info, kept in the preference that ContactInfo reads.
 */
public class RequestSendPrivateInfoHelper {
    static final String KEY = "DMA_SEND_PRIVATE_INFO";

    public static boolean isSendPrivateInfoApproved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, FeatureFlags.sendPrivateInfoDefault);
    }

    public static void setSendPrivateInfoValue(Context context, boolean approved) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY, approved).apply();
    }
}
