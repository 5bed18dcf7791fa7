/*
 * Stand-in for the push library's received-notification result (OneSignal 3): the payload and its
 * additional data, the only members the app reads.
 */
package com.onesignal;

public class OSNotificationReceivedResult {
    public final OSNotificationPayload payload = new OSNotificationPayload();
}
