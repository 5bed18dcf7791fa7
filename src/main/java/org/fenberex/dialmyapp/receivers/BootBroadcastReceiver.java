/*
 * Reacts to a broadcast, set up outside this code, by asking for the READ_PHONE_STATE permission
 * when it is missing and SdkFlags allow it. Nothing happens if the controller is in its stopped
 * state, the application instance is unavailable, or the boot receiver flag is set. The permission
 * screen is either a configured intent action limited to this package or, when no action is
 * configured, AskPermissionActivity. It is started at once or scheduled through AlarmManager two
 * minutes later, depending on SdkFlags.delayPermissionRequest. All failures are caught and logged
 * so the receiver never throws.
 */
package org.fenberex.dialmyapp.receivers;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import sdk.core.internal.config.SdkFlags;

import org.fenberex.dialmyapp.activities.AskPermissionActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.Utils;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The stopped check comes first, before the application instance is looked up.
        if (DMAController.getStoppedState(context)) {
            return;
        }

        try {
            BaseApplication application = InjectingRef.getApplicationInstance(context);
            if (application == null)
                return;

            if (SdkFlags.bootReceiverDisabled){
                return;
            }

            // Both conditions must hold. With the permission already granted, or
            // askPhonePermissionOnBoot off, control drops to the logging at the end.
            if (!PermissionUtils.checkPermissionGranted(context, Manifest.permission.READ_PHONE_STATE) && SdkFlags.askPhonePermissionOnBoot) {
                // Fetches the application instance a second time instead of reusing the one
                // checked above.
                String intentAction = InjectingRef.getApplicationInstance(context).getConfiguration().getPhonePermissionIntentAction();
                if (!TextUtils.isEmpty(intentAction)) {
                    Intent activityIntent = new Intent(intentAction);
                    activityIntent.setPackage(context.getPackageName());
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an
                    // activity. CLEAR_TOP reuses an existing instance of the target instead of
                    // stacking another one.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (SdkFlags.delayPermissionRequest) {
                        //We set an alarm through system to trigger this event - will start the activity after 2 minutes
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_ONE_SHOT | Utils.getPendingIntentFlag());
                        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // AlarmManager.RTC uses wall-clock time and does not wake the device, so
                        // the screen may open later than the two minutes if the device is asleep.
                        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 120000, pendingIntent);
                    } else context.startActivity(activityIntent);
                    return;
                } else {
                    // Fallback when no intent action is configured: targets AskPermissionActivity
                    // by class, then follows the same immediate-or-delayed choice.
                    Intent activityIntent = new Intent(context, AskPermissionActivity.class);
                    activityIntent.setPackage(context.getPackageName());
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (SdkFlags.delayPermissionRequest) {
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_ONE_SHOT | Utils.getPendingIntentFlag());
                        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 120000, pendingIntent);
                    } else context.startActivity(activityIntent);
                    return;
                }
            }

            Bundle b = new Bundle();
            b.putBoolean("force", true);
            BaseApplication.i("BootBroadcastReceiver action: " + intent.getAction());
        } catch (Throwable t) {
            // Only the throwable's message is logged, not its stack trace.
            BaseApplication.e("BootBroadcastReceiver error" + t.getMessage());
        }
    }
}
