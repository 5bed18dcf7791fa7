/*
 * Decides, for outgoing-call broadcasts, whether to hand the intent to the superclass's handling
 * through passOn, and later opens the matching screen. onReceive weighs the action, the call
 * state, the lock screen, call-redirection availability, a one-shot preference and the intercept
 * type. Messages on a Handler then drive handleInterceptMessage. A message with what 0 polls the
 * call state every 50 ms until the call leaves idle or the tries run out; what 1 goes to
 * tryEndCall, which starts an activity from JSON or OutgoingCallActivity through a WorkManager
 * job. The static callHandled and the per-instance lastCallState carry state between broadcasts.
 */
package org.fenberex.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.OutgoingCallActivity;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.StartActivityWorker;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.services.LucyServiceConstants;

public class OutgoingCallReceiver extends AbstractCallReceiver {
    /**
     * Uses the class name as the tag; the two-argument form lets callers pick another.
     */
    public OutgoingCallReceiver(PhoneManager phoneManager) {
        super(phoneManager, "OutgoingCallReceiver");
    }

    public OutgoingCallReceiver(PhoneManager phoneManager, String tag) {
        super(phoneManager, tag);
    }

    // set once a NEW_OUTGOING_CALL intent has been seen
    public volatile static boolean callHandled;

    /**
     * Holds the EXTRA_STATE of the previous intent. It tells an OFFHOOK that follows RINGING (an
     * answered incoming call) apart from one that does not.
     */
    public String lastCallState = null;

    /**
     * Entries for which hasOutgoingAfterFinish() is true are not processed by this receiver.
     */
    @Override
    public boolean shouldProcessState(ProfileEntry entry) {
        return !entry.hasOutgoingAfterFinish();
    }

    @Override
    public void onReceive(ReceivingManager manager, final AppReceiver appReceiver, final Intent intent, ReceiverContext resultCallback) {
        // A null intent is completed as not handled, before any field or preference is touched.
        if (intent == null) {
            BaseApplication.i("intent is null, quitting");
            resultCallback.complete(false);
            return;
        }

        info("onReceiveAction=" + intent.getAction() + " state=" + intent.getStringExtra(TelephonyManager.EXTRA_STATE));

        // While the keyguard restricts input, nothing is passed on, but the state is still
        // recorded so the next off-hook check compares against it.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            info("skipping call interception");
            try {
                // put last call state for sure
                lastCallState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            } catch (Throwable ignored) {
            }
            resultCallback.complete(false);
            return;
        }
        boolean redirectionServicesWorks = isCallRedirectionAvailable();

        // REDIRECTION_TIMER_FLAG is one-shot: each branch that honours it clears it, so only the
        // next matching call uses it.
        boolean redirectionTimerFlag = application.getPreferences().getBoolean("REDIRECTION_TIMER_FLAG", false);

        info("redirectionServicesWorks=" + redirectionServicesWorks + " redirectionTimerFlag=" + redirectionTimerFlag + " typeOfIntercept=" + resultCallback.getInterceptType());

        // getCallType() is 0 here, so this branch depends on the action unless a subclass returns
        // another type. Example: with redirection working and intercept type 1, the intent is
        // passed on only if the timer flag is set. With type 2 it is always passed on. With
        // redirection unavailable it is passed on whatever the type.
        if (getCallType() == 0 && Intent.ACTION_NEW_OUTGOING_CALL.equalsIgnoreCase(intent.getAction())) {
            callHandled = true;
            if (redirectionServicesWorks && (resultCallback.getInterceptType() == 2 || redirectionTimerFlag)) {
                if (redirectionTimerFlag) {
                    application.getPreferences().putBoolean("REDIRECTION_TIMER_FLAG", false);
                }
                passOn(manager, appReceiver, intent, resultCallback);
            } else if (!redirectionServicesWorks) {
                passOn(manager, appReceiver, intent, resultCallback);
            }
        }

        // call went off hook without a preceding NEW_OUTGOING_CALL or ringing
        if (!callHandled && TelephonyManager.ACTION_PHONE_STATE_CHANGED.equalsIgnoreCase(intent.getAction()) && FeatureFlags.handleOffhookWithoutRinging
                && !"RINGING".equalsIgnoreCase(lastCallState) && "OFFHOOK".equalsIgnoreCase(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            // With redirection working, an outgoing-type call is passed on here only through the
            // one-shot timer flag. Any other call type, or no redirection, passes straight on.
            if (getCallType() == 0 && redirectionServicesWorks) {
                if (redirectionTimerFlag) {
                    application.getPreferences().putBoolean("REDIRECTION_TIMER_FLAG", false);
                    passOn(manager, appReceiver, intent, resultCallback);
                }
            } else {
                passOn(manager, appReceiver, intent, resultCallback);
            }
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Only a subclass that returns call type 2 reaches this, and only for the IDLE state.
        if (getCallType() == 2 && TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(state))
            super.onReceive(manager, appReceiver, intent, resultCallback);

        try {
            // put last call state for sure
            lastCallState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Final entry point to the superclass's onReceive, so the overridden onReceive can route
     * intents there without recursing into itself.
     */
    public final void passOn(ReceivingManager manager, final AppReceiver appReceiver, final Intent intent, ReceiverContext resultCallback) {
        super.onReceive(manager, appReceiver, intent, resultCallback);
    }

    @Override
    public void handleInterceptMessage(Message message, Handler handler) {
        BaseApplication.i("in callReceiverHandleMessage");
        // message.obj is expected to be the Context that every message in this loop carries
        // forward.
        Context context = (Context) message.obj;
        int what = message.what;
        if (what == 0) {
            boolean idle;
            try {
                // Still idle means the call has not gone off hook yet, so the state is polled
                // again.
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    idle = true;
                } else {
                    idle = false;
                }
            } catch (Exception e) {
                error("getCallState: " + e.getLocalizedMessage());
                // A failing state query counts as not idle, so the loop goes straight to the final
                // step instead of polling again.
                idle = false;
            }
            info("Idle: " + idle);
            if (idle) {
                // poll again until the call leaves the idle state or the tries run out
                Message nextMessage = handler.obtainMessage(0, 0, 0, context);
                if (message.getData() != null) {
                    // The try count travels in the message's Bundle. It starts at 0 when absent,
                    // and the same Bundle is handed on to the next message. With the default limit
                    // of 30, the 31st idle check gives up after about 30 × 50 ms = 1.5 s and sends
                    // the final message anyway.
                    int triesCount = message.getData().getInt("TriesCount") + 1;
                    if (triesCount > application.getPreferences().getInt("DMA_MAX_NUMBER_OF_TRIES_OCR", 30)) {
                        Message finalMessage = handler.obtainMessage(1, 0, 0, context);
                        finalMessage.setData(message.getData());
                        handler.sendMessageDelayed(finalMessage, 50L);
                        return;
                    }
                    message.getData().putInt("TriesCount", triesCount);
                }
                nextMessage.setData(message.getData());
                handler.sendMessageDelayed(nextMessage, 50L);
            } else {
                info("Final delay");
                Message finalMessage = handler.obtainMessage(1, 0, 0, context);
                finalMessage.setData(message.getData());
                // DMA_FINAL_DELAY_OCR defaults to 0, so the final step is sent at once unless that
                // preference is set.
                handler.sendMessageDelayed(finalMessage, application.getPreferences().getInt("DMA_FINAL_DELAY_OCR", 0));
            }
        } else if (what == 1) {
            tryEndCall(message);
        }
    }

    public void tryEndCall(Message message) {
        info("try end call");
        Bundle data = message.getData();
        String contactPoint = data.getString("contact_point");
        // && binds tighter than ||, so hangup_call becomes true for a non-null contact point
        // starting with "**", such as "**123", or when the bundle already asks for it.
        if (contactPoint != null && contactPoint.startsWith("**") || data.getBoolean("hangup_call")) {
            message.getData().putBoolean("hangup_call", true);
        }
        startActivity(message.getData(), (Context) message.obj);
    }

    public void startActivity(Bundle bundle, Context context) {
        info("in startActivity");
        String intentString = bundle.getString("intent");
        // An "intent" entry in the bundle takes priority. If its JSON does not parse, intentJson
        // stays null and is still passed to application.startActivity.
        if (intentString != null) {
            JSONObject intentJson = null;
            try {
                intentJson = new JSONObject(intentString);
            } catch (JSONException ignored) {
            }
            info("startactivity " + intentJson);
            application.startActivity(intentJson);
        } else {
            final Intent activityIntent = new Intent(application, OutgoingCallActivity.class);
            activityIntent.putExtra("contact_point", bundle.getString("contact_point"));
            activityIntent.putExtra("hangup_call", bundle.getBoolean("hangup_call"));
            activityIntent.putExtra("url", bundle.getString("url"));
            activityIntent.putExtra("profile json", bundle.getString("profile json"));
            activityIntent.putExtra("originalPhoneNumber", bundle.getString("originalPhoneNumber"));
            activityIntent.putExtra(LucyServiceConstants.Extras.EXTRA_FORCE_DROP_NOTIFICATION, bundle.getString("forceDropNotification"));
            // NEW_TASK is needed because the activity starts from outside any activity; CLEAR_TOP
            // reuses an existing OutgoingCallActivity.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            info("start activity" + activityIntent.toString());
            int delay = application.getPreferences().getInt("DMA_SLEEP_BEFORE_START_LOAD_PROFILE_ACTIVITY_ACR", 0);
            application.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    // the activity is started by a worker that gets the intent as a URI
                    Data.Builder builder = new Data.Builder();
                    // WorkManager Data holds only simple values, so the Intent is carried as an
                    // intent: URI and rebuilt by the worker.
                    builder.putString("activityIntentString", activityIntent.toUri(Intent.URI_INTENT_SCHEME));
                    WorkRequest request = new OneTimeWorkRequest.Builder(StartActivityWorker.class)
                            .setInputData(builder.build())
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
                    WorkManager.getInstance(context).enqueue(request);
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public int getCallType() {
        // This is the outgoing call type that onReceive compares with 0.
        return 0;
    }
    
    @Override
    public String extractPhoneNumber(Intent intent) {
        // NEW_OUTGOING_CALL carries the dialled number in EXTRA_PHONE_NUMBER; state-change intents
        // only carry EXTRA_INCOMING_NUMBER.
        return Intent.ACTION_NEW_OUTGOING_CALL.equalsIgnoreCase(intent.getAction()) ? intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) : intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
    }

    @Override
    public void onProfileFound(ProfileEntry entry, Context context) {
    }

    @Override
    public String getWorkingUrl(ProfileEntry entry) {
        // Outgoing calls load the entry's outgoing URL.
        return entry.getOutgoing();
    }
}
