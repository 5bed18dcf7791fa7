/*
 * Foreground service that follows one phone call and reports when it ends. Each start with an
 * intent records the start time and phone number, then schedules a check one second later. That
 * check starts a background thread, which polls the call state about every half second. Once a
 * call that was ringing or off-hook returns to idle, or the line is already idle at the first
 * check, it sends a local SERVICE_CALL_STATE broadcast with the number and the elapsed time, and
 * then stops the service. When DMAController reports the stopped state, the service stops on
 * start.
 */
package org.fenberex.dialmyapp.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.webview.R;

public class IncommingCallService extends Service {

    /**
     * Registered once, in onStartCommand, for the same action this service broadcasts, and
     * unregistered in onDestroy.
     */
    private AppReceiver mBroadcastReceiver;
    private TelephonyManager mTelephonyManager;
    /**
     * Reset at each start with an intent; sendBroadcastBack measures the call duration from it.
     */
    private long serviceStart;

    private boolean mIsServiceStarted = true;

    /**
     * Replaced on each start by the "phoneNumber" extra, which may be null.
     */
    private String mPhoneNumber = "";

    //milliseconds
    private static final int REPEAT_CHECK_INTERVAL = 500;
    /**
     * Between checks the thread sleeps 100 ms instead of spinning, so with the 500 ms interval a
     * check runs roughly every 500 to 600 ms.
     */
    private static final int SLEEP_INTERVAL = 100;

    // Handler that will execute the stop
    private Handler mStopServiceHandler = new Handler();
    // A Runnable created to stop the service
    private Runnable mStopService = new Runnable() {
        public void run() {
            stopSelf();
        }
    };


    private void checkPhoneStateInBackground() {
        int phoneState = mTelephonyManager.getCallState();
        // If the call already ended during the one-second delay, the result is reported at once
        // and no thread starts.
        if (phoneState == TelephonyManager.CALL_STATE_IDLE) {
            sendBroadcastBack();
            finishService();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only an idle state that follows ringing or off-hook ends the polling. For
                    // example, the states IDLE, RINGING, IDLE ignore the first IDLE and finish on
                    // the second.
                    boolean isStartRinging = false;
                    long lastCheck = 0;

                    // The loop ends when finishService clears the flag.
                    while (mIsServiceStarted) {
                        // lastCheck starts at 0, so the first pass checks at once.
                        if (System.currentTimeMillis() - lastCheck > REPEAT_CHECK_INTERVAL) {
                            lastCheck = System.currentTimeMillis();

                            switch (mTelephonyManager.getCallState()) {
                                case TelephonyManager.CALL_STATE_RINGING:
                                    BaseApplication.i("IncomingCallService: state: CALL_STATE_RINGING");
                                    isStartRinging = true;
                                    break;

                                case TelephonyManager.CALL_STATE_OFFHOOK:
                                    BaseApplication.i("IncomingCallService: state: CALL_STATE_OFFHOOK");
                                    isStartRinging = true;
                                    break;

                                case TelephonyManager.CALL_STATE_IDLE:
                                    BaseApplication.i("IncomingCallService: state: CALL_STATE_IDLE");
                                    if (isStartRinging) {
                                        sendBroadcastBack();
                                        finishService();
                                        // Returns directly, so the thread ends without another
                                        // pass through the loop.
                                        return;
                                    }
                                    break;
                            }

                        } else {
                            try {
                                Thread.sleep(SLEEP_INTERVAL);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }


    private void sendBroadcastBack() {
        Intent intent = new Intent("org.fenberex.dialmyapp.SERVICE_CALL_STATE");
        // The state extra is always idle, since the broadcast is sent only once the call has
        // ended.
        intent.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        intent.putExtra("incoming_number", mPhoneNumber);
        // Milliseconds since onStartCommand, including the one-second start delay. For example, a
        // call ending 8,000 ms after the start reports 8000.
        intent.putExtra("duration", (System.currentTimeMillis() - serviceStart));

        BaseApplication.i("IncomingCallService: send broadcast");

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }


    private void finishService() {
        mIsServiceStarted = false;
        // Posting with zero delay moves stopSelf onto the handler's thread instead of running it
        // on the polling thread.
        mStopServiceHandler.postDelayed(mStopService, 0L);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // From N on the service runs in the foreground under notification id 1; O and later need
        // the channel id. A start through startForegroundService needs this even in the stopped
        // state, where onStartCommand stops the service at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Notification.Builder notificationBuilder =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? new Notification.Builder(getApplicationContext(), InjectingRef.RINGER_ALARM_CHANNEL_ID)
                            : new Notification.Builder(getApplicationContext());
            startForeground(1, notificationBuilder
                    .setContentTitle(getString(R.string.app_name_notification))
                    .setContentText("")
                    .setSmallIcon(R.drawable.dma_transparent_icon)
                    .setWhen(System.currentTimeMillis())
                    .build()
            );
        }
        // In the stopped state mTelephonyManager stays unset; onStartCommand stops the service
        // before polling starts.
        if (DMAController.getStoppedState((getApplicationContext())))
            return;
        // Set only when the service is not in the stopped state, and it is needed before
        // checkPhoneStateInBackground runs.
        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        mIsServiceStarted = true;
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onStartCommand.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked on every start, so entering the stopped state ends the service at its next
        // start.
        if (DMAController.getStoppedState((getApplicationContext()))) {
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
        // A null intent, as on a system restart, gets no polling and stops the service at once.
        if (intent != null) {
            IntentFilter callInterceptIntentFilter = new IntentFilter("org.fenberex.dialmyapp.SERVICE_CALL_STATE");
            serviceStart = System.currentTimeMillis();
            // Registered once per service instance, even when the service is started again.
            if (mBroadcastReceiver == null) {
                mBroadcastReceiver = new AppReceiver();
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver, callInterceptIntentFilter);
            }
            mPhoneNumber = intent.getStringExtra("phoneNumber");
            BaseApplication.i("IncomingCallService: started, phoneNumber=" + mPhoneNumber);
            // Every start with an intent schedules its own check, so repeated starts can run more
            // than one polling thread.
            mStopServiceHandler.postDelayed(new Runnable() {
                public void run() {
                    checkPhoneStateInBackground();
                }
            }, 1000L);
        } else
            mStopServiceHandler.postDelayed(mStopService, 0L);

        // Returns the base Service result, under which the system may restart the service with a
        // null intent, handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
