package org.fenberex.dialmyapp.phone;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.obfuscated.PhoneNumberParser;

/**
 * Finds the owner's phone number on the device and hands it to PhoneManager.
 */
public class PhoneNumberDetectionManager {
    private final Context context;

    public PhoneNumberDetectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the SIM's line number when the permission to read it is granted.
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public void startDetection() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;
        if (!PermissionUtils.checkPermissionGranted(context, permission)
                && !PermissionUtils.checkPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            BaseApplication.i("phone number detection: no permission");
            return;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            if (!TextUtils.isEmpty(number))
                InjectingRef.getManager(context).get(PhoneManager.class).handlePhoneNumber(
                        PhoneNumberParser.parseWithContext(number, tm.getSimCountryIso().toUpperCase(Locale.ROOT), context), "line1");
        } catch (SecurityException e) {
            BaseApplication.i("phone number detection: " + e.getMessage());
        }
    }
}
