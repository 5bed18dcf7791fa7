package org.fenberex.dialmyapp.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URISyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.services.LucyServiceConstants;
import org.fenberex.dialmyapp.util.XiaomiUtils;
import org.fenberex.dialmyapp.webview.R;

/**
 * Starts the activity encoded in the "activityIntentString" input. It then keeps follow-up
 * callbacks on the main thread until an ActivityStarted event arrives.
 */
public class StartActivityWorker extends Worker {
    public Handler handler;

    public StartActivityWorker(Context context, WorkerParameters params) {
        super(context, params);

    }

    @NonNull
    @Override
    public Result doWork() {
        // Callbacks posted here run on the main looper, so they can still fire after doWork has
        // returned. onEvent is what clears them.
        handler = new Handler(Looper.getMainLooper());
        // Registration comes before the activity is started so that an early ActivityStarted is
        // not missed. Every path that posts no callback unregisters again.
        EventBus.getDefault().register(this);
        BaseApplication.i("StartActivityWorker start");
        try{
            String intentString = getInputData().getString("activityIntentString");
            BaseApplication.i("StartActivityWorker, intent=" + intentString);
            if (intentString != null) {
                // A malformed string throws URISyntaxException, which the catch below logs before
                // unregistering.
                final Intent intent = Intent.parseUri(intentString, Intent.URI_INTENT_SCHEME);

                getApplicationContext().startActivity(intent);

                XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(getApplicationContext());
                // When a XiaomiUtils instance is available, the follow-up runs at once instead of
                // after the delay.
                if (xiaomiUtils != null){
                    handleForceDropNotification(intent);
                } else {
                    // Pending callbacks are dropped once ActivityStarted is received
                    final long delay = 1800L;
                    // If no ActivityStarted arrives within 1.8 s, this either posts the force-drop
                    // notification or starts the activity a second time.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dispatchForceDropIntent(StartActivityWorker.this, intent);
                        }
                    }, delay);
                }
                // This check fires 2.5 s after start, which is 0.7 s after the delayed follow-up.
                // ActivityStarted cancels it too.
                scheduleXiaomiRestrictionCheck();
            } else {
                EventBus.getDefault().unregister(this);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            EventBus.getDefault().unregister(this);
        } catch (Throwable e) {
            BaseApplication.e("cannot startactivityworker " + e.toString());
            EventBus.getDefault().unregister(this);
        }
        // Success is returned even after a failure, so WorkManager never retries this work.
        return Result.success();
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        BaseApplication.i("StartActivityWorker foreground info");

        int notificationId = 1;

        Notification notification;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(getApplicationContext(), InjectingRef.RINGER_ALARM_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        notification = builder.setContentTitle(getApplicationContext().getString(R.string.app_name_notification))
                .setContentText("")
                .setSmallIcon(R.drawable.dma_transparent_icon)
                .setWhen(System.currentTimeMillis())
                .build();

        return new ForegroundInfo(notificationId, notification);
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        BaseApplication.i("StartActivityWorker foreground info async");

        // Wraps the synchronous result in an already-completed future.
        return Futures.immediateFuture(getForegroundInfo());
    }

    @Subscribe
    public void onEvent(ActivityStarted event){
        BaseApplication.i("StartActivityWorker open activity event received, stopping");
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    public final void scheduleXiaomiRestrictionCheck() {

        final long delay = 2500L;
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                runXiaomiRestrictionCheck(StartActivityWorker.this);
            }
        }, delay);
    }

    public static void runXiaomiRestrictionCheck(StartActivityWorker worker) {
        worker.checkXiaomiRestriction();
    }

    /**
     * Any exception is only logged. The restriction notification appears only when the check
     * reports a restriction.
     */
    public final void checkXiaomiRestriction() {
        try {
            final XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(getApplicationContext());
            if (xiaomiUtils != null
                    && xiaomiUtils.isAllowedDisplayRestrictionDetectedNotification(getApplicationContext())) {
                xiaomiUtils.startCheckingLong(getApplicationContext(), new XiaomiUtils.OnCheckPreLaunchFlagListener() {
                    @Override
                    public void onResult(boolean isRestricted) {
                        if (isRestricted) {
                            xiaomiUtils.showNotificationXiaomiRestriction(getApplicationContext(), true);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            BaseApplication.i("StartActivityWorker: checkXiaomiRunFromBgRestriction " + ex.getLocalizedMessage());
        }
    }

    public static void dispatchForceDropIntent(StartActivityWorker worker, Intent intent) {
        worker.handleForceDropNotification(intent);
    }

    /**
     * Posts an "fsi" notification when the DMA_FORCE_DROP_NOTIFICATION extra parses as a JSON
     * object. Otherwise it starts the activity again.
     */
    public final void handleForceDropNotification(Intent intent) {
        JSONObject forceDropNotification = null;
        try {
            // Either caught exception leaves forceDropNotification null, which leads to restarting
            // the activity.
            forceDropNotification = new JSONObject(intent.getStringExtra(LucyServiceConstants.Extras.EXTRA_FORCE_DROP_NOTIFICATION));
        } catch (JSONException e) {
            BaseApplication.i("StartActivityWorker, e=" + e.getMessage());
        } catch (NullPointerException e) {
            BaseApplication.i("StartActivityWorker forceDropNotification is null");
        }

        if (forceDropNotification != null) {
            BaseApplication.i("StartActivityWorker, post notification");
            final JSONObject params = new JSONObject();
            try {
                // optString yields an empty string for a missing key, so absent fields give empty
                // texts rather than failing.
                params.put("n_title", forceDropNotification.optString("title"));
                params.put("n_text", forceDropNotification.optString("subTitle"));
                params.put("n_type", "fsi");
            } catch (JSONException e) {
                BaseApplication.i("StartActivityWorker, e=" + e.getMessage());
            }
            try {
                // A failure here is only logged. It does not fall back to starting the activity.
                PhoneUtils.postNotification(intent, params, getApplicationContext());
            } catch (Exception ex) {
                BaseApplication.i("notification ex=" + ex);
            }
        } else {
            BaseApplication.i("StartActivityWorker, repeat open Activity");
            getApplicationContext().startActivity(intent);
        }
    }
}
