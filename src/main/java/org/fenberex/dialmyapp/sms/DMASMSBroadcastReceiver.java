package org.fenberex.dialmyapp.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * One-shot listener of the SMS Retriever API (Google Play services). startSMSRetriever asks Play
 * services to wait for the next SMS that carries this app's hash; Play services then sends
 * SMS_RETRIEVED_ACTION to this receiver with the message text, or with a timeout status after five
 * minutes. The waiting callback gets the text through onSucceed, or the failure through onError,
 * once.
 */
public class DMASMSBroadcastReceiver extends BroadcastReceiver {

    private static ITypedCallback<String> pendingCallback;

    /**
     * A later call replaces the callback of an earlier one that is still waiting.
     */
    public static void startSMSRetriever(Context context, final ITypedCallback<String> callback) {
        setPendingCallback(callback);
        SmsRetriever.getClient(context).startSmsRetriever().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Reported only while this callback is still the waiting one.
                if (takePendingCallback(callback) != null) {
                    int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : 0;
                    callback.onError(code, "Cannot start SMS retriever: " + e.getMessage());
                }
            }
        });
    }

    private static synchronized void setPendingCallback(ITypedCallback<String> callback) {
        pendingCallback = callback;
    }

    /**
     * Returns the waiting callback and clears it; with expected != null only if it is that one.
     */
    private static synchronized ITypedCallback<String> takePendingCallback(ITypedCallback<String> expected) {
        ITypedCallback<String> callback = pendingCallback;
        if (expected != null && callback != expected) {
            return null;
        }
        pendingCallback = null;
        return callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        Object status = extras == null ? null : extras.get(SmsRetriever.EXTRA_STATUS);
        if (!(status instanceof Status)) {
            BaseApplication.i("DMASMSBroadcastReceiver: no status in " + intent);
            return;
        }
        ITypedCallback<String> callback = takePendingCallback(null);
        if (callback == null) {
            BaseApplication.i("DMASMSBroadcastReceiver: nobody waits for the SMS");
            return;
        }
        int code = ((Status) status).getStatusCode();
        if (code == CommonStatusCodes.SUCCESS) {
            callback.onSucceed(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
        } else {
            callback.onError(code, "SMS retriever: " + CommonStatusCodes.getStatusCodeString(code));
        }
    }
}
