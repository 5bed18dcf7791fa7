/*
 * Handles phone-state broadcasts for ringing calls, on top of AbstractCallReceiver. Handler
 * messages carry a Context in obj and a Bundle with contact_point, url, profile json and
 * hangup_call. A what-0 message polls until the call state is idle or the screen is on, then posts
 * a what-1 message after a configurable delay. What 1 may end the call and then starts
 * IncomingCallActivity with the data from the message. onProfileFound stores any
 * forceDropNotification settings, which notifyCallDropped uses to post a notification when a
 * background launch is probably blocked.
 */
package org.fenberex.obfuscated;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.IncomingCallActivity;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class IncomingCallReceiver extends AbstractCallReceiver {
    /**
     * Set by checkForceDropData and never reset in this class. Settings from an earlier profile
     * therefore stay until a later profile with valid data replaces them.
     */
    public JSONObject forceDropData = null;

    public IncomingCallReceiver(PhoneManager phoneManager) {
        super(phoneManager, "IncomingCallReceiver");
    }

    @Override
    public void handleInterceptMessage(Message msg, Handler handler) {
        boolean idle;
        Context context = (Context)msg.obj;
        // If getCallState throws, the call counts as not idle, so the message keeps re-posting
        // until the screen turns on.
        if (msg.what == 0) {
            try {
                if ((this.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
                    idle = true;
                }
                else {
                    idle = false;
                }
            } catch (Exception ex) {
                error("getCallState: " + ex.getLocalizedMessage());

                idle = false;
            }

            info("Idle: " + idle);

            // Either condition moves on to what 1 after DMA_HANDLER_DELAY_IDLE_DELAY_ICR ms (700
            // by default). The Bundle is copied so the next step sees the same data.
            if (idle || (ContextWrapperEx.getPowerManager(context).isScreenOn())) {
                Message newMsg = handler.obtainMessage(1, 0, 0, context);
                newMsg.setData(msg.getData());
                handler.sendMessageDelayed(newMsg, application.getPreferences().getInt("DMA_HANDLER_DELAY_IDLE_DELAY_ICR", 700));
            }
            else {
                // not idle and screen off yet: analyze again shortly
                Message newMsg = handler.obtainMessage(0, 0, 0, context);
                newMsg.setData(msg.getData());
                // Polls again every DMA_HANDLER_ANALYZE_DELAY_ICR ms (50 by default); no limit is
                // set on the number of rounds.
                handler.sendMessageDelayed(newMsg, application.getPreferences().getInt("DMA_HANDLER_ANALYZE_DELAY_ICR", 50));
            }
        }
        else if (msg.what == 1) {
            Bundle data = msg.getData();

            String phoneNumber = data.getString("contact_point");
            boolean hangupCall = data.getBoolean("hangup_call");
            // A number starting with "**" triggers an attempt to end the call even when
            // hangup_call is false; for example, "**123" qualifies and "*123" does not.
            boolean isShortCallOnly = phoneNumber != null && phoneNumber.startsWith("**");
            if (isShortCallOnly || hangupCall) {
                info("trying to end call");
                // The drop is reported only when endCall returns true; the activity is started in
                // both cases.
                if (phoneManager.endCall()) {
                    notifyCallDropped(data);
                }
            }

            info("startActivity");
            startIncomingCallActivity(data, context);
        }
    }

    @Override
    public boolean shouldProcessState(ProfileEntry entry) {
        // Entries without an incoming URL are skipped, as are entries with hasOutgoingAfterFinish
        // set.
        if (TextUtils.isEmpty(entry.getIncoming()))
            return false;

        return !entry.hasOutgoingAfterFinish();
    }

    /**
     * The entry's own forceDropNotification takes precedence. The profile-wide one is checked only
     * when the entry's is missing or invalid, and if neither is valid, forceDropData keeps its
     * previous value.
     */
    public final void checkForceDropData(ProfileEntry entry) {
        info("checkForceDropNotificationData");
        JSONObject data = entry.getJson().optJSONObject("forceDropNotification");
        if (isValidForceDropData(data)) {
            info("Found local \"ForceDropNotification\" data!: " + data);
            forceDropData = data;

            return;
        }

        data = entry.profile.getProfile().optJSONObject("forceDropNotification");
        if (isValidForceDropData(data)) {
            info("Found global \"ForceDropNotification\" data!: " + data);
            forceDropData = data;
        }
    }

    /**
     * Each check only logs a warning and returns false. The first covers API levels above P
     * without overlay permission. The second covers API level P without overlay permission on one
     * manufacturer, matched case-insensitively against Build.MANUFACTURER.
     */
    public final boolean canLaunchFromBackground() {
        boolean canLaunchFromBackground = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !Settings.canDrawOverlays(application)) {
            warn("\"Draw over other apps\" is NOT granted on Android 10+ -> high likely CAN`T launch a profile from BG");
            canLaunchFromBackground = false;
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P &&
                "xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER) &&
                !Settings.canDrawOverlays(application)) {
            warn("\"Draw over other apps\" is NOT granted on Xiaomi Android 9+ -> high likely CAN`T launch a profile from BG");
            canLaunchFromBackground = false;
        }

        return canLaunchFromBackground;
    }

    @Override
    public void onReceive(ReceivingManager receivingManager, AppReceiver appReceiver, Intent intent, ReceiverContext receiverContext) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        info("onReceive, state=" + state + " phoneNumber=" + intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) + " phoneNUmber1=" + intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));

        try {
            // The flag defaults to FeatureFlags.DO_NOT_USE_INCOMING_RECEIVER. Any error while
            // reading it is ignored, and processing continues.
            if (application.getPreferences().getBoolean("dma_do_not_use_incoming_receiver", FeatureFlags.DO_NOT_USE_INCOMING_RECEIVER)) {
                info("DO_NOT_USE_INCOMING_RECEIVER == true; stop INCOMING_RECEIVER");
                return;
            }
        } catch (Throwable t) {
            // skip
        }

        // Only the RINGING state is processed; idle and offhook broadcasts end here.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // only logs a warning when background launches are blocked
            canLaunchFromBackground();

            super.onReceive(receivingManager, appReceiver, intent, receiverContext);
        }
    }

    @Override
    public String getWorkingUrl(ProfileEntry entry) {
        return entry.getIncoming();
    }

    @Override
    public int getCallType() {
        return 1;
    }

    /**
     * Copies only contact_point, url and profile json from the Bundle. NEW_TASK allows starting
     * from a non-activity context, and CLEAR_TOP clears activities above an IncomingCallActivity
     * already in the task.
     */
    public final Intent createActivityIntent(Bundle data) {
        info("prepareStartActivityIntent");
        Intent intent = new Intent(application, IncomingCallActivity.class);
        intent.putExtra("contact_point", data.getString("contact_point"));
        intent.putExtra("url", data.getString("url"));
        intent.putExtra("profile json", data.getString("profile json"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    public void startIncomingCallActivity(Bundle data, Context context) {
        info("starting IncomingCallActivity");
        context.startActivity(createActivityIntent(data));
    }

    @Override
    public String extractPhoneNumber(Intent intent) {
        return intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
    }

    public final void notifyCallDropped(Bundle data) {
        info("notifying about call was dropped");

        // Missing values are reported as "empty".
        final String contactPoint = data.getString("contact_point", "empty");
        final String profileJson = data.getString("profile json", "empty");

        GAManager.reportEvent(application, profileJson,
                "counter",
                "call dropped [" + contactPoint + "]",
                "",
                "");


        // A drop notification is tried only when canLaunchFromBackground is false. The callback
        // then reports the outcome label as a second event.
        if (!canLaunchFromBackground()) {
            sendDropNotification(data, new ITypedCallback<String>() {
                @Override
                public void onSucceed(String data) {
                    GAManager.reportEvent(application, profileJson,
                            "counter",
                            "drop notification " + data + " [" + contactPoint + "]",
                            "",
                            "");
                }
            });
        }
    }


    /**
     * Every outcome, including not configured, ignored and unsendable, goes to callback.onSucceed
     * with a short label. An exception is only logged, and in that case the callback is not
     * called.
     */
    public final void sendDropNotification(Bundle data /*profile data*/, ITypedCallback<String> callback) {
        try {
            if (forceDropData == null) {
                info("\"ForceDropNotification\" is null");

                callback.onSucceed("not configured");

                return;
            }

            if (forceDropData.optBoolean("ignore", false)) {
                info("\"ForceDropNotification\" set to be ignored");

                callback.onSucceed("ignore");

                return;
            }

            // POST_NOTIFICATION permission is required since Android 13
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    info("ForceDropNotification err: POST_NOTIFICATION is not granted");
                    callback.onSucceed("can't be sent");
                    return;
                }
            } else {
                // Below Android 13, the app-level notification switch is checked instead.
                NotificationManagerCompat mgrCompat = NotificationManagerCompat.from(application);
                boolean areNotificationsEnabled = mgrCompat.areNotificationsEnabled();
                if (!areNotificationsEnabled) {
                    info("ForceDropNotification err: areNotificationsEnabled is FALSE");
                    callback.onSucceed("can't be sent");
                    return;
                }
            }

            // With preventOpenProfile set, an empty Intent is passed in place of the
            // IncomingCallActivity intent.
            boolean preventOpenProfile = forceDropData.optBoolean("preventOpenProfile", false); // default is FALSE!!!

            JSONObject profileData = new JSONObject();

            // optString yields "" when title or subTitle is absent.
            profileData.put("n_title", forceDropData.optString("title"));
            profileData.put("n_text", forceDropData.optString("subTitle"));

            Intent intent = preventOpenProfile ? new Intent() : createActivityIntent(data);

            phoneUtils.showNotification(intent, profileData);

            callback.onSucceed("sent" + (preventOpenProfile ? " - preventOpenProfile" : ""));

        } catch (Exception ex) {
            warn("postNotificationAboutDrop err: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onProfileFound(ProfileEntry entry, Context context) {
        // Only records force-drop settings; call handling itself runs through the handler
        // messages.
        checkForceDropData(entry);
    }
}
