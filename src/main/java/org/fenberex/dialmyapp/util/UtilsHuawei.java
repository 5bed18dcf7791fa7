package org.fenberex.dialmyapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Huawei's "protected apps" list: apps not on it are stopped when the screen goes off, so calls
 * are no longer intercepted.
 */
public class UtilsHuawei {
    public static final String DONT_SHOW_AGAIN = "DMA_HUAWEI_PROTECTED_APPS_DONT_SHOW_AGAIN";

    /**
     * On a Huawei device that has the protected-apps screen, and unless the user chose "don't show
     * again", asks to add this app there; ok opens that screen.
     */
    public static void handleProtectedAppsAlert(final Activity activity, String title, String message, String okButton, String dontShowAgainButton) {
        final PreferencesHolder preferences = new PreferencesHolder(activity);
        if (!"huawei".equalsIgnoreCase(Build.MANUFACTURER) || preferences.getBoolean(DONT_SHOW_AGAIN, false))
            return;
        final Intent intent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        if (intent.resolveActivity(activity.getPackageManager()) == null)
            return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(dontShowAgainButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.putBoolean(DONT_SHOW_AGAIN, true);
                    }
                })
                .show();
    }
}
