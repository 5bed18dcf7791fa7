/*
 * Updates company profiles in the background from the "profiles" string-array extra of each
 * intent, handing them as a JSON array to CompanyProfileManager with its second argument set to
 * true. As an IntentService, it runs onHandleIntent on one worker thread, handling one intent at a
 * time. On Android N and later, the work runs under a foreground notification that is removed once
 * the update finishes. Errors, including a missing application instance or a missing extra, are
 * logged rather than thrown.
 */
package org.fenberex.dialmyapp.services;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.Arrays;

import org.json.JSONArray;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.webview.R;

public class UpdateProfileService extends IntentService {


    public UpdateProfileService(String name) {
        super(name);
    }

    public UpdateProfileService() {
        super("UpdateProfileService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        BaseApplication.i("onCreate UpdateProfileService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BaseApplication.i("onDestroy UpdateProfileService");
    }

    /**
     * The notification id is fixed at 1, so the notification of each intent replaces the one
     * before. From Android O on, the builder must be given a channel id.
     */
    private void startForegroundService() {

        int notificationId = 1;
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(getApplicationContext(), InjectingRef.RINGER_ALARM_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }

        Notification notification = builder
                .setContentTitle(getString(R.string.updating))
                .setContentText("")
                .setSmallIcon(R.drawable.da_transparent_icon)
                .setWhen(System.currentTimeMillis())
                .build();

        startForeground(notificationId, notification);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        BaseApplication.i("start onHandleIntent UpdateProfileService");
        // Foreground mode is only entered on N and later. stopForeground below uses the same
        // check, so the two calls stay paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startForegroundService();
        }
        try {
            BaseApplication application = InjectingRef.getApplicationInstance(this);
            if (application != null) {
                CompanyProfileManager companyProfileManager = application.get(CompanyProfileManager.class);
                // If the extra is absent, values is null, Arrays.asList throws, and the catch only
                // logs it. No profiles are updated, but the foreground notification is still
                // removed.
                String[] values = intent.getStringArrayExtra("profiles");
                JSONArray array = new JSONArray(Arrays.asList(values));
                companyProfileManager.updateProfiles(array, true);
            } else {
                BaseApplication.i("getApplicationInstance == null");
            }
        } catch (Exception e) {
            BaseApplication.e("exception executing " + e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            stopForeground(true);

        BaseApplication.i("stop onHandleIntent UpdateProfileService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
