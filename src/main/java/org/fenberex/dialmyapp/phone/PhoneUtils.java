package org.fenberex.dialmyapp.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.R;

import org.fenberex.dialmyapp.util.Injectable;

/**
 * Phone helpers: push data, notifications, call ending.
 */
public class PhoneUtils implements Injectable {
    public static final int NOTIFICATION_ID = 4242;
    static final String NOTIFICATION_PERMISSION_ASKED = "DMA_NOTIFICATION_PERMISSION_ASKED";
    public final Context context;

    public PhoneUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "PhoneUtils";
    }

    @Override
    public void destroy() {
    }

    /**
     * Stores the preferences listed under "set_props" ([{"key", "value"}]) in the library's store
     * with the value's JSON type.
     */
    public void applySetProps(JSONObject json) {
        JSONArray props = json.optJSONArray("set_props");
        if (props == null)
            return;
        PreferencesHolder preferences = new PreferencesHolder(context);
        for (int i = 0; i < props.length(); i++) {
            JSONObject prop = props.optJSONObject(i);
            if (prop == null || !prop.has("key"))
                continue;
            String key = prop.optString("key");
            Object value = prop.opt("value");
            if (value instanceof Boolean) {
                preferences.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                preferences.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                preferences.putLong(key, (Long) value);
            } else if (value == null || value == JSONObject.NULL) {
                preferences.remove(key);
            } else {
                preferences.putString(key, value.toString());
            }
        }
    }

    public void showNotification(Intent intent, JSONObject data) {
        postNotification(intent, data, context);
    }

    /**
     * Posts a notification {n_title, n_text} that opens intent; with n_type "fsi" it is also the
     * full-screen intent, which shows the screen at once where the system allows it.
     */
    public static void postNotification(Intent intent, JSONObject data, Context context) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | Utils.getPendingIntentFlag());
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setContentTitle(data.optString("n_title"))
                .setContentText(data.optString("n_text"))
                .setSmallIcon(R.drawable.dma_transparent_icon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if ("fsi".equals(data.optString("n_type"))) {
            builder.setFullScreenIntent(pendingIntent, true);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    /** The end-call button of a profile screen: hangs up and, with finish, closes the screen. */
    public static void endCall(PhoneManager phoneManager, Activity activity, boolean finish, String reason, String profile, String number) {
        BaseApplication.i("endCall from " + activity.getClass().getSimpleName() + ": " + phoneManager.endCall());
        if (finish) {
            activity.finish();
        }
    }

    /**
     * Android 13+: asks for POST_NOTIFICATIONS; once the user has refused it, explains with a
     * dialog (title, message, button) whose button opens the app's notification settings.
     */
    public static void askNotificationPermission(PhoneManager phoneManager, final Activity activity, boolean isTablet, String title, String message, String button) {
        if (Build.VERSION.SDK_INT < 33 || PermissionUtils.checkPermissionGranted(activity, Manifest.permission.POST_NOTIFICATIONS))
            return;
        PreferencesHolder preferences = phoneManager.application.getPreferences();
        if (!preferences.getBoolean(NOTIFICATION_PERMISSION_ASKED, false)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            preferences.putBoolean(NOTIFICATION_PERMISSION_ASKED, true);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 131);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                    }
                })
                .show();
    }
}
