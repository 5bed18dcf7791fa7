package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Background-start and lock-screen permissions of Xiaomi devices, which only the vendor's
 * permission screen grants.
 */
public class XiaomiUtils {
    static final String REQUESTED_MANUALLY = "DMA_XIAOMI_PERMISSIONS_REQUESTED";

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** An instance on Xiaomi devices, null elsewhere. */
    public static XiaomiUtils newInstance(Context context) {
        return isXiaomi() ? new XiaomiUtils() : null;
    }

    public static boolean hasEverRequestedManually(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(REQUESTED_MANUALLY, false);
    }

    /** Opens the vendor's permission editor for this package; newTask when started from a non-activity context. */
    public void queryXiaomiOtherPermissions(Context context, boolean newTask) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(REQUESTED_MANUALLY, true).apply();
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR")
                .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                .putExtra("extra_pkgname", context.getPackageName());
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
