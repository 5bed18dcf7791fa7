/*
 * Opens an activity given as an intent URI string from inside a service, running as a foreground
 * service with a notification on API 24 and up. onStartCommand starts the activity at once, posts
 * a second attempt after 1800 ms and posts a stop timer at 2500 ms on the shared mHandler. An
 * ActivityStarted event from EventBus cancels both pending callbacks and stops the service early.
 * If the stop timer fires instead, a Xiaomi background-start restriction check runs first.
 */
package org.fenberex.dialmyapp.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.net.URISyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.util.XiaomiUtils;
import org.fenberex.dialmyapp.webview.R;

public class StartActivityService extends Service {

    /**
     * Shorter than STOP_SELF_DELAY, so the retry runs before the stop timer unless an
     * ActivityStarted event cancels it.
     */
    private static final int START_ACTIVITY_SECOND_TIME_DELAY = 1800;
    private static final int STOP_SELF_DELAY = 2500;
    /**
     * Created in onCreate; onStartCommand and onEvent rely on it existing.
     */
    private Handler mHandler;

    /**
     * Any exception from the Xiaomi checks is logged and swallowed, so the stop timer still
     * reaches stopSelf.
     */
    private void checkXiaomiRunFromBgRestriction(final Context context) {
        try {
            final XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(context);
            if (xiaomiUtils == null)
                return;

            if (xiaomiUtils.isAllowedDisplayRestrictionDetectedNotification(context)) {
                xiaomiUtils.startCheckingLong(context, new XiaomiUtils.OnCheckPreLaunchFlagListener() {
                    @Override
                    public void onResult(boolean isLimitationDetected) {
                        // Reports the outcome asynchronously; the notification is shown only when
                        // a limitation is detected.
                        if (isLimitationDetected)
                            xiaomiUtils.showNotificationXiaomiRestriction(context, true);
                    }
                });
            }
        } catch (Exception e) {
            BaseApplication.i("StartActivityService: checkXiaomiRunFromBgRestriction " + e.getLocalizedMessage());
        }
    }

    private void initTimer() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs only when no ActivityStarted event arrived within 2500 ms, because
                // onEvent removes this callback.
                checkXiaomiRunFromBgRestriction(StartActivityService.this);
                StartActivityService.this.stopSelf();
            }
        }, STOP_SELF_DELAY);
    }

    @Override
    public void onCreate() {
        mHandler = new Handler();
        // Registration here is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        // Below API 24 no notification is built and the service is never made foreground.
        if (Build.VERSION.SDK_INT >= 24) {
            int notifyId = 1;
            Notification serviceNotification;
            if (Build.VERSION.SDK_INT >= 26) {
                serviceNotification = new Notification.Builder(getApplicationContext(), InjectingRef.RINGER_ALARM_CHANNEL_ID)
                        .setContentTitle(getString(R.string.app_name_notification))
                        .setContentText("")
                        .setSmallIcon(R.drawable.dma_transparent_icon)
                        .setWhen(System.currentTimeMillis()).build();
            } else {
                serviceNotification = new Notification.Builder(getApplicationContext())
                        .setContentTitle(getString(R.string.app_name_notification))
                        .setContentText("")
                        .setSmallIcon(R.drawable.dma_transparent_icon)
                        .setWhen(System.currentTimeMillis()).build();
            }

            // Called from onCreate, so the notification is already up before any onStartCommand
            // runs.
            startForeground(notifyId, serviceNotification);
        }
    }

    @Override
    public void onDestroy() {
       EventBus.getDefault().unregister(this);
        BaseApplication.i("Service on Destroy");
        // true also removes the notification posted in onCreate.
        if (Build.VERSION.SDK_INT >= 24)
            stopForeground(true);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(ActivityStarted as) {
        BaseApplication.i("StartActivityService  open activity event received, stopping");
        // Passing null removes every pending callback, both the retry and the stop timer.
        mHandler.removeCallbacksAndMessages(null);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            // A null intent makes this line throw, which the outer catch handles by stopping the
            // service.
            BaseApplication.i("StartActivityService, intent=" + intent.toUri(Intent.URI_INTENT_SCHEME));
            try {
                String activityIntentStr = intent.getStringExtra("activityIntentString");
                if (activityIntentStr != null) {
                    // Throws URISyntaxException on a malformed string, which leads to stopSelf
                    // below.
                    final Intent activityIntent = Intent.parseUri(activityIntentStr, Intent.URI_INTENT_SCHEME);
                    startActivity(activityIntent);

                    // Posted before the retry, so with no event the sequence is: start at 0 ms,
                    // retry at 1800 ms, check and stop at 2500 ms.
                    initTimer();

                    // start the activity once more in case the first attempt did not bring it up
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BaseApplication.i("StartActivityService, repeat open Activity");
                            startActivity(activityIntent);
                        }
                    }, START_ACTIVITY_SECOND_TIME_DELAY);

                } else
                    stopSelf();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                stopSelf();
            }
        } catch (Throwable t) {
            BaseApplication.e("cannot startactivityservice " + t.toString());
            stopSelf();
        }
        // Returns the base Service's default start mode, whichever path ran above.
        return super.onStartCommand(intent, flags, startId);
    }

}
