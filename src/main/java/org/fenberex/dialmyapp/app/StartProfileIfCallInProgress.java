package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.fenberex.dialmyapp.activities.OutgoingCallActivity;

/**
 * Opens OutgoingCallActivity when a call is not idle, or always when the incoming intent has
 * ignorePhoneState=true.
 */
public class StartProfileIfCallInProgress extends Subsystem {

    public TelephonyManager telephonyManager;

    public StartProfileIfCallInProgress(final Context application) {
        super(application, "StartProfileIfCallInProgress");
    }

    @Override
    public void handleIntent(final Intent incoming) {
        BaseApplication.i("StartProfileIfCallInProgress in handleIntent");

        final Handler handler = new Handler(Looper.getMainLooper());
        // The check runs later on the main thread, so handleIntent returns before any activity is
        // started.
        handler.post(new Runnable() {
            public void run() {
                final Intent intent = new Intent(application, OutgoingCallActivity.class);
                BaseApplication.i("StartProfileIfCallInProgress in run");

                boolean idle;

                try {
                    // Any failure reading the call state, including a null telephonyManager,
                    // counts as not idle, so the activity still opens.
                    idle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
                } catch (Exception ex) {
                    e("getCallState: " + ex.getLocalizedMessage());
                    idle = false;
                }

                final boolean ignorePhoneState = incoming.getBooleanExtra("ignorePhoneState", false);
                BaseApplication.i("StartProfileIfCallInProgress idle=" + idle + " ignorePhoneState=" + ignorePhoneState);

                if (!idle || ignorePhoneState) {
                    BaseApplication.i("StartProfileIfCallInProgress not idle");
                    intent.putExtras(incoming.getExtras());

                    // These are put after the copied extras, so they override same-named extras
                    // from the incoming intent whatever the real call state is.
                    intent.putExtra("state", TelephonyManager.CALL_STATE_IDLE);
                    intent.putExtra("ignoreOpenAfterDelay", true);

                    try {
                        // NEW_TASK is needed to start an activity from a non-activity context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        application.startActivity(intent);
                    } catch (final Exception ex) {
                        BaseApplication.i("StartProfileIfCallInProgress start activity ex=" + ex.getLocalizedMessage());
                    }

                    BaseApplication.i("StartProfileIfCallInProgress finish");
                }

            }
        });
    }

    public StartProfileIfCallInProgress(final Context application, final String name) {
        super(application, name);
    }
}
