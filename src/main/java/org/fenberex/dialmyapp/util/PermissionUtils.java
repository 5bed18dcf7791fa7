package org.fenberex.dialmyapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.apache.cordova.CordovaPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtils {
    public static boolean checkPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the runtime permissions of the manifest that are not granted yet; the answer
     * arrives in the activity's onRequestPermissionsResult with requestCode. True when nothing
     * was missing.
     */
    public static boolean checkAllPermissions(Activity activity, int requestCode) {
        String[] missing = missingRuntimePermissions(activity);
        if (missing.length == 0)
            return true;
        ActivityCompat.requestPermissions(activity, missing, requestCode);
        return false;
    }

    /**
     * Same as checkAllPermissions(Activity, int), answered to the plugin's
     * onRequestPermissionResult.
     */
    public static boolean checkAllPermissions(CordovaPlugin plugin, int requestCode) {
        String[] missing = missingRuntimePermissions(plugin.cordova.getActivity());
        if (missing.length == 0)
            return true;
        plugin.cordova.requestPermissions(plugin, requestCode, missing);
        return false;
    }

    /**
     * The names of the own package's uses-permission entries.
     */
    public static List<String> permissionsFromManifest(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null)
                return new ArrayList<>(Arrays.asList(info.requestedPermissions));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new ArrayList<>();
    }

    private static String[] missingRuntimePermissions(Context context) {
        List<String> missing = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (String permission : permissionsFromManifest(context)) {
            try {
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                boolean dangerous = (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
                if (dangerous && !checkPermissionGranted(context, permission))
                    missing.add(permission);
            } catch (PackageManager.NameNotFoundException ignored) {
                // not a permission this platform knows
            }
        }
        return missing.toArray(new String[0]);
    }
}
