package org.fenberex.dialmyapp.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.apache.cordova.CordovaPlugin;

/**
 * Vendors' auto-start managers: detects one on the device and opens it for a result.
 */
public class AutoStartHelper {
    static final String REQUESTED = "DMA_AUTOSTART_REQUESTED";

    private static final ComponentName[] MANAGERS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
    };

    static Intent findAutoStartIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        for (ComponentName component : MANAGERS) {
            Intent intent = new Intent().setComponent(component);
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }

    public static boolean isAutoStartDetected(Context context) {
        return findAutoStartIntent(context) != null;
    }

    public static boolean hasEverRequested(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(REQUESTED, false);
    }

    private static Intent markRequested(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(REQUESTED, true).apply();
        return findAutoStartIntent(context);
    }

    public static void requestAutoStartWithOnResult(Activity activity, int requestCode) {
        Intent intent = markRequested(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void requestAutoStartWithOnResult(CordovaPlugin plugin, int requestCode, boolean newTask) {
        Intent intent = markRequested(plugin.cordova.getActivity());
        if (intent != null) {
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            plugin.cordova.startActivityForResult(plugin, intent, requestCode);
        }
    }
}
