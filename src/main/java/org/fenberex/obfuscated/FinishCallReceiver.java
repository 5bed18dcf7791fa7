/*
 * Handles phone-state broadcasts around the end of a call, for profile entries that have an
 * after-finish URL or silent mode. On IDLE it works out the call duration from the OFFHOOK time
 * stored in shared preferences, adds it to the intent and runs the OutgoingCallReceiver base
 * handling. OFFHOOK stores the current time, and any other state clears it. A RINGING broadcast
 * clears idleAllowed, and the next IDLE that carries a number restores it and returns early.
 */
package org.fenberex.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class FinishCallReceiver extends OutgoingCallReceiver {

    /**
     * Kept across broadcasts: it is false between a RINGING and the next IDLE that carries a
     * number.
     */
    public boolean idleAllowed = true;

    public FinishCallReceiver(PhoneManager phoneManager) {
        super(phoneManager, "FinishCallReceiver");
    }

    @Override
    public String extractPhoneNumber(Intent intent) {
        return intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
    }

    @Override
    public boolean shouldProcessState(final ProfileEntry entry) {
        // Only entries with an after-finish outgoing URL or silent mode are handled; all others
        // are ignored.
        if (entry.hasOutgoingAfterFinish()) {
            return true;
        } else if (entry.isSilentMode()) {
            return true;
        }

        return false;
    }

    @Override
    public void onReceive(ReceivingManager manager, AppReceiver receiver, Intent intent, ReceiverContext context) {
        final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        final String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        info("onReceive, state=" + state + " phoneNumber=" + intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));

        if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(state)) {
            idleAllowed = false;
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            // Preferences are opened only when the broadcast carries a number; without one, only
            // the job cancel at the end can run.
            PreferencesHolder preferencesHolder = new PreferencesHolder(application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));

            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                long lastOffHookKey = preferencesHolder.getLong("dma_lastOffHookKey", 0L);
                if (lastOffHookKey > 0L) {
                    // For example, OFFHOOK stored at 1,000,000 ms and IDLE at 1,045,000 ms give a
                    // duration of 45,000 ms.
                    long duration = System.currentTimeMillis() - lastOffHookKey;
                    intent.putExtra("duration", duration);
                    info("set duration to" + duration);
                } else {
                    info("duration cannot be calculated");
                }

                super.onReceive(manager, receiver, intent, context);

                if (!idleAllowed) {
                    idleAllowed = true;
                    // This early return also skips clearing the stored timestamp and cancelling
                    // the delayed job below.
                    return;
                }
            }

            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(state)) {
                preferencesHolder.putLong("dma_lastOffHookKey", System.currentTimeMillis());
            } else {
                // Because every non-OFFHOOK state resets the time, a call that goes RINGING then
                // straight to IDLE finds 0 and logs that no duration can be calculated.
                preferencesHolder.putLong("dma_lastOffHookKey", 0L);
            }

        }

        // A delayed profile start scheduled during the call waits through its OFFHOOK. The call's
        // end cancels it.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            WakeUpServiceJob.cancelOneTimeJob("StartProfileIfCallInProgress", application);
        }
    }

    @Override
    public void handleInterceptMessage(Message msg, Handler mainThreadHandler) {
        tryEndCall(msg);
    }

    @Override
    public String getWorkingUrl(ProfileEntry entry) {
        return entry.getOutgoingAfterFinish();
    }

    @Override
    public int getCallType() {
        return 2;
    }

    public boolean isIdleAllowed() {
        return idleAllowed;
    }


}
