package org.fenberex.dialmyapp.util;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;

import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.webview.R;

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

    /** MIUI's app-op "start activities from the background". */
    static final int OP_BACKGROUND_START_ACTIVITY = 10021;
    static final String RESTRICTION_NOTIFIED = "DMA_XIAOMI_RESTRICTION_NOTIFIED";

    public interface OnCheckPreLaunchFlagListener {
        void onResult(boolean restricted);
    }

    /** The restriction notice is shown once, and not after the user has opened the permission screen. */
    public boolean isAllowedDisplayRestrictionDetectedNotification(Context context) {
        return !hasEverRequestedManually(context)
                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RESTRICTION_NOTIFIED, false);
    }

    /**
     * Reads the background-start app-op of this package; restricted unless it is allowed. An
     * unreadable op counts as not restricted.
     */
    public void startCheckingLong(Context context, OnCheckPreLaunchFlagListener listener) {
        boolean restricted = false;
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = (Integer) AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(ops, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            restricted = mode != AppOpsManager.MODE_ALLOWED;
        } catch (Exception ignored) {
        }
        listener.onResult(restricted);
    }

    /** Tells the user that profiles cannot open over calls; the notification opens the permission screen. */
    public void showNotificationXiaomiRestriction(Context context, boolean newTask) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR")
                .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                .putExtra("extra_pkgname", context.getPackageName());
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, InjectingRef.INFO_CHANNEL_ID)
                : new Notification.Builder(context);
        Notification notification = builder
                .setContentTitle(context.getString(R.string.xiaomi_restriction_title))
                .setContentText(context.getString(R.string.xiaomi_restriction_text))
                .setSmallIcon(R.drawable.dma_transparent_icon)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, Utils.getPendingIntentFlag()))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(OP_BACKGROUND_START_ACTIVITY, notification);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(RESTRICTION_NOTIFIED, true).apply();
    }
}
