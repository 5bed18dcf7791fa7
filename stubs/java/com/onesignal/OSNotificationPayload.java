/*
 * Stand-in for the push library's notification payload (OneSignal 3): the custom data only.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
