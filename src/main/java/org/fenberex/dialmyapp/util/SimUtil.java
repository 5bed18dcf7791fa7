package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.fenberex.dialmyapp.app.BaseApplication;

public class SimUtil {
    /** The SIM's serial number (ICCID), "" when it cannot be read (no SIM, no permission). */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getIccId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String iccId = tm.getSimSerialNumber();
            return iccId == null ? "" : iccId;
        } catch (Exception e) {
            BaseApplication.i("getIccId: " + e);
            return "";
        }
    }
}
