package org.fenberex.obfuscated;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.UUID;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class DeviceIdentity {
    private static final String DEVICE_KEY = "DMA_DEVICE_KEY";

    /**
     * A random id made on first use and kept in the library preferences: stable for the install.
     */
    public static synchronized String getDeviceKey(Context context) {
        PreferencesHolder preferences = new PreferencesHolder(context);
        String key = preferences.getString(DEVICE_KEY);
        if (key == null) {
            key = UUID.randomUUID().toString();
            preferences.putString(DEVICE_KEY, key);
        }
        return key;
    }

    /**
     * The telephony device id; throws SecurityException without the permission to read it.
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getDeviceId();
    }
}
