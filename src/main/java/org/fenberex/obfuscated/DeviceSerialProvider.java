package org.fenberex.obfuscated;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The hardware serial number where the app may read it, else Build.UNKNOWN.
 */
public class DeviceSerialProvider {
    public static String resolveSerialNumber(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return Build.SERIAL;
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return Build.UNKNOWN;
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            // from Android 10 only privileged apps may read it
            return Build.UNKNOWN;
        }
    }
}
