package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.obfuscated.BroadcastActions;
import org.fenberex.obfuscated.FeatureFlags;
import org.fenberex.obfuscated.DefaultReceiverContext;
import org.fenberex.obfuscated.ReceiverContext;

public final class AppReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean useJob = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dma_use_job_for_receiver", FeatureFlags.useJobForReceiver);
        DefaultReceiverContext receiverContext = new DefaultReceiverContext(context);
        if(useJob) {
            boolean useJobForOutgoingCall = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dma_use_job_for_new_outgoing_call", FeatureFlags.useJobForNewOutgoingCall);
            if(!useJobForOutgoingCall && (android.content.Intent.ACTION_NEW_OUTGOING_CALL).equalsIgnoreCase(intent.getAction())) {
                BaseApplication.i("executing action=" + intent.getAction() + "synchronously");
                dispatchIntent(context, intent,receiverContext );
                BaseApplication.i("finish executing action=" + intent.getAction() + "synchronously");
            } else {
                WakeUpServiceJob.scheduleIntentJobSafely(intent.getAction() + System.currentTimeMillis(), intent, context, false);
            }
        } else {
            dispatchIntent(context, intent, receiverContext);
        }
    }

    public final void dispatchIntent(Context context, Intent intent, ReceiverContext receiverContext){
        try {
            BaseApplication.i("@AppReceiver action: " + intent.getAction() +
                " intent:" + intentToString(intent));
            if(DMAController.getStoppedState(context)) {
                return;
            }
            if(!DMAController.getStoredInterceptingState(context)) {
                return;
            }
            BaseApplication application = InjectingRef.getApplicationInstance(context);
            if(application == null) {
                return;
            }
            boolean isAlwaysProcessed = BroadcastActions.actions.contains(intent.getAction());
            if(isAlwaysProcessed) {
                BaseApplication.i("@AppReceiver action is processed. ALWAYS_HANDLING_ACTIONS");
                application.get(ReceivingManager.class).dispatch(this, intent, receiverContext);
            } else {
                application.get(ReceivingManager.class).dispatch(this, intent, receiverContext);
            }
        }catch (Throwable e){
            BaseApplication.i("catch in AppReceiver" +e);
        }
    }

    public static String intentToString(Intent intent) {
        if (intent == null) {
            return "";
        }
        try {
            StringBuilder result = new StringBuilder();
            result.append("action: " + intent.getAction() + " data: " +
                intent.getDataString() + " extras: ");
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    result.append(key).append("=")
                        .append(intent.getExtras().get(key)).append(" ");
                }
            }
            return result.toString();
        }catch (Throwable e){
            BaseApplication.i("catch in intentToString" +e);
        }
        return "";
    }
}
