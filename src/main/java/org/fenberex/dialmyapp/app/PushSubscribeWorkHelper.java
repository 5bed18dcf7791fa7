package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import org.fenberex.dialmyapp.messages.fcm.FcmHandler;

/**
 * Woken by the "PushSubscribeWorkHelper_<millis>" job that FcmHandler schedules after a failed
 * push subscription: it tries the subscription again with the stored token.
 */
public class PushSubscribeWorkHelper extends Subsystem {
    public PushSubscribeWorkHelper(Context context) {
        super(context, "PushSubscribeWorkHelper");
    }

    /**
     * Sends the stored token again; a failure schedules the next retry.
     */
    @Override
    public void handleIntent(Intent intent) {
        i("retrying push subscription");
        FcmHandler.onTokenReceived(application, FcmHandler.getToken(application), null, new FcmHandler.OnSubscribePushesListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                FcmHandler.checkPushSubscription(application);
            }
        });
    }
}
