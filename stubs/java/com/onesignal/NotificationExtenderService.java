/*
 * Stand-in for the push library's notification-extender service (OneSignal 3), which no package
 * registry reached here serves. Only the members the app's NotificationInterceptor uses, plus the
 * delivery of a payload: an intent carrying the notification's JSON data in "additionalData" is
 * handed to onNotificationProcessing, and the result says whether the library would display it.
 */
package com.onesignal;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends IntentService {
    public static final String EXTRA_ADDITIONAL_DATA = "additionalData";

    /** Whether the last delivered notification was displayed (onNotificationProcessing said false). */
    protected boolean displayed;

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public void onHandleIntent(Intent intent) {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        String data = intent == null ? null : intent.getStringExtra(EXTRA_ADDITIONAL_DATA);
        try {
            result.payload.additionalData = data == null ? null : new JSONObject(data);
        } catch (JSONException e) {
            result.payload.additionalData = null;
        }
        displayed = !onNotificationProcessing(result);
    }

    public boolean wasDisplayed() {
        return displayed;
    }
}
