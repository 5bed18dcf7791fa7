/*
 * A subsystem that takes the phone_number extra from an incoming intent and forwards it as a
 * call-interception event on the main thread.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.fenberex.dialmyapp.util.IntercommunicationHelper;

public class IntercommunicationWorkHelper extends Subsystem {
    public IntercommunicationWorkHelper(Context context) {
        super(context, "IntercommunicationWorkHelper");
    }

    @Override
    public void handleIntent(final Intent intent) {
        BaseApplication.i("IntercommunicationWorkHelper in handleIntent");
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    IntercommunicationHelper.sendCallInterceptionEvent(application, intent.getStringExtra("phone_number"));

                    BaseApplication.i("IntercommunicationWorkHelper finish");
                } catch (Exception e){
                    BaseApplication.i("IntercommunicationWorkHelper: " + e.getLocalizedMessage());

                }
            }
        });

    }

    public IntercommunicationWorkHelper(Context context, String name) {
        super(context, name);
    }

}
