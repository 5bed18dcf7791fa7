/*
 * Foreground service that runs one update task per start, chosen by the intent action, and then
 * schedules its own stop. The tasks are: refreshing company profiles, asking the user data,
 * well-known or configuration manager to send an update, forcing a bloomer update, or vibrating
 * the device. Each start records its start id, and stopSelfWithDelay stops the service only for
 * the start that was latest when it was called. The vibrate action also subscribes the service to
 * EventBus, so an ActivityStarted event ends the service early. onDestroy cancels the timer,
 * unsubscribes, and removes the notification.
 */
package org.fenberex.dialmyapp.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.webview.R;

public class ProcessPushDataService extends Service {
    public static final String TAG = "ProcessPushDataService";

    public static final String FORCE_UPDATE_PROFILES_ACTION = "forceUpdateProfiles";
    public static final String USER_DATA_MANAGER_SEND_UPDATE_ACTION = "userDataSendUpdateAction";
    public static final String WELL_KNOWN_MANAGER_SEND_UPDATE_ACTION = "wellKnownSendUpdateAction";
    public static final String BLOOMER_MANAGER_SEND_UPDATE_ACTION = "bloomerSendUpdateAction";
    public static final String APP_CONFIG_UPDATE_ACTION = "appConfigUpdateAction";

    public static final String VIBRO_ACTION = "vibro";
    public static final String VIBRO_DURATION = "duration";
    /**
     * Only one timer is kept; a new vibrate start cancels the running one.
     */
    private CountDownTimer countDownTimer;

    /**
     * Both onCreate and onStartCommand use this id, so the second startForeground call updates the
     * same notification.
     */
    public static final int PROCESS_PUSH_SERVICE_NOTIFICATION_ID = 91;
    private Object object = new Object();
    /**
     * Written by each onStartCommand and captured by stopSelfWithDelay.
     */
    private int lastStartId;

    private void wellKnownManagerTrySendUpdate(BaseApplication app) {
        BaseApplication.i("ProcessPushDataService: start wellKnownManagerTrySendUpdate");
        WellknownManager manager = InjectingRef.getManager(app).get(WellknownManager.class);
        // If the manager is not found, this path schedules no stop.
        if(manager != null){
            manager.sendUpdate(true);
            // The stop comes one second after sendUpdate returns.
            stopSelfWithDelay(1000);
        }
    }

    private void userDataManagerTrySendUpdate(BaseApplication app) {
        BaseApplication.i("ProcessPushDataService: start userDataManagerTrySendUpdate");
        UserDataManager manager = InjectingRef.getManager(app).get(UserDataManager.class);
        if(manager != null) {
            manager.sendUpdate(true);
            stopSelfWithDelay(1000);
        }
    }

    private void appConfigTrySendUpdate(BaseApplication app) {
        BaseApplication.i("ProcessPushDataService: start appConfigTrySendUpdate");
        ConfigurationDataManager manager = InjectingRef.getManager(app).get(ConfigurationDataManager.class);
        if(manager != null) {
            manager.sendUpdate(true);
            stopSelfWithDelay(1000);
        }
    }

    private void bloomerManagerTrySendUpdate(BaseApplication app) {
        BaseApplication.i("ProcessPushDataService: start bloomerManagerTrySendUpdate");
        BloomerManager manager = InjectingRef.getManager(app).get(BloomerManager.class);
        if(manager != null){
            // Calls forceUpdate rather than sendUpdate, unlike the other three managers.
            manager.forceUpdate();
            stopSelfWithDelay(1000);
        }
    }

    /**
     * The "full" extra is passed on as it stands. The "profiles" extra is a JSON array
     * string of profiles to update; without it, all profiles are checked.
     */
    private void forceUpdateProfiles(BaseApplication app, Intent intent) {
        BaseApplication.i("ProcessPushDataService: start forceUpdateProfiles");
        CompanyProfileManager profileManager = app.get(CompanyProfileManager.class);
        boolean full = intent.getBooleanExtra("full", false);

        if(intent.hasExtra("profiles")) {
            String jsonArray = intent.getStringExtra("profiles");
            // An empty string returns early, after scheduling the stop.
            if(!TextUtils.isEmpty(jsonArray)) {
                try {
                    // Example: "[\"a\",\"b\"]" gives a count of 2 and starts a filtered update.
                    // "[]" gives 0 and starts nothing, and invalid JSON is only logged. In every
                    // one of these cases the 30-second stop below is still scheduled.
                    JSONArray profiles = new JSONArray(jsonArray);
                    int profilesCount = profiles.length();
                    BaseApplication.i("ProcessPushDataService: number of profiles to update -> " + profilesCount);

                    if (profilesCount > 0) {
                        // The update runs through app.execute, off this thread. The stop below is
                        // scheduled whether or not the update has finished.
                        app.execute(() -> profileManager.updateProfilesFiltered(profiles, true, false, full));
                    }
                } catch (Exception ex) {
                    BaseApplication.i("ProcessPushDataService: errors in parsing profiles to update: " + ex.getLocalizedMessage());
                }
            } else {
                BaseApplication.i("ProcessPushDataService: profiles list to update is empty; stopping");
                stopSelfWithDelay(0);
                return;
            }
        } else {
            BaseApplication.i("ProcessPushDataService: no extras found for update specific profiles; Start checking all profiles!");
            app.execute(() -> profileManager.updateAllProfiles(ITypedCallback.NOOP, full));
        }
        BaseApplication.i("ProcessPushDataService end forceUpdateProfiles");
        // 30 × 1000 = 30,000 ms, giving the background update time to run before the service
        // stops.
        stopSelfWithDelay(30 * 1000);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after it
        // starts, so the call is made both here and on each start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            startForegroundService();
    }

    private void startForegroundService() {
        Notification.Builder notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(getApplicationContext(), InjectingRef.RINGER_ALARM_CHANNEL_ID)
                : new Notification.Builder(getApplicationContext());

        startForeground(PROCESS_PUSH_SERVICE_NOTIFICATION_ID, notificationBuilder
                .setContentTitle(getString(R.string.updating))
                .setContentText("")
                .setSmallIcon(R.drawable.da_transparent_icon)
                .setWhen(System.currentTimeMillis())
                .build()
        );
    }

    /**
     * Each call posts its own stopSelf on the main looper, for the latest start at the time of the
     * call: a newer start that came meanwhile keeps the service running.
     */
    private void stopSelfWithDelay(long delay) {
        // Captured now: if start 3 schedules a stop and start 4 arrives before it runs,
        // stopSelf(3) does not stop the service, and start 4's task keeps it running.
        final int startId = lastStartId;
        Handler stopHandler = new Handler(getMainLooper());
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    stopSelf(startId);
                } catch (Exception ex) {
                    BaseApplication.i("stopSelfWithDelay err: " + ex.getLocalizedMessage());
                }
            }
        }, delay);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the action is handled, so any stop scheduled by this start uses this id.
        lastStartId = startId;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            startForegroundService();
        try {
            BaseApplication app = InjectingRef.getApplicationInstance(this);
            // Only logged; the action is still handled with the null value.
            if(app == null)
                BaseApplication.i("ApplicationInstance is NULL");

            // A null intent (a sticky restart) or missing action is logged and stops the service.
            if(intent != null && intent.getAction() != null) {
                // An action that matches no case runs nothing and schedules no stop.
                switch (intent.getAction()) {
                    case FORCE_UPDATE_PROFILES_ACTION:
                        forceUpdateProfiles(app, intent);
                        break;
                    case USER_DATA_MANAGER_SEND_UPDATE_ACTION:
                        userDataManagerTrySendUpdate(app);
                        break;
                    case WELL_KNOWN_MANAGER_SEND_UPDATE_ACTION:
                        wellKnownManagerTrySendUpdate(app);
                        break;
                    case BLOOMER_MANAGER_SEND_UPDATE_ACTION:
                        bloomerManagerTrySendUpdate(app);
                        break;
                    case APP_CONFIG_UPDATE_ACTION:
                        appConfigTrySendUpdate(app);
                        break;
                    case VIBRO_ACTION:
                        // The guard keeps repeated vibrate starts from registering twice, because
                        // EventBus rejects a second registration of the same subscriber.
                        if (!EventBus.getDefault().isRegistered(this))
                            EventBus.getDefault().register(this);
                        turnOnVibro(intent);
                        break;
                }
            } else {
                BaseApplication.i("Error: Intent is NOT ready!");
                stopSelfWithDelay(0);
            }
        } catch(Exception ex) {
            // Any exception from a handler is logged, and the base result is still returned.
            BaseApplication.e("ProcessPushDataService err: " + ex.getLocalizedMessage());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void turnOnVibro(Intent intent) {
        try {
            int duration = intent.getIntExtra(VIBRO_DURATION, 0);
            // The duration extra is in seconds. For example, 5 gives 5,000 ms with a tick every
            // 500 ms, each tick vibrating for 200 ms, about ten pulses in all. With the default of
            // 0, the timer finishes almost at once.
            long millis = TimeUnit.SECONDS.toMillis(duration);
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (countDownTimer != null)
                countDownTimer.cancel();
            // The timer runs its callbacks on the thread that starts it, here the thread running
            // onStartCommand.
            countDownTimer = new CountDownTimer(millis, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    vibrator.vibrate(200);
                }

                @Override
                public void onFinish() {
                    // Calls stopSelf without a start id, so it stops the service even if newer
                    // starts have arrived.
                    stopSelf();
                }
            }.start();
        } catch (Exception e) {
            BaseApplication.e("turnOnVibro err: " + e.getLocalizedMessage());
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BaseApplication.i("ProcessPushDataService: onDestroy");
        // Cancelling here also ends vibration when the service is stopped early, for example by
        // onEvent.
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Passing true also removes the notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            stopForeground(true);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(ActivityStarted activityStarted){
        BaseApplication.i("ProcessPushDataServiceActivity is opened, event received; stopping");
        // Any ActivityStarted event posted through EventBus ends the service, and onDestroy then
        // cancels the vibration timer.
        stopSelf();
    }
}
