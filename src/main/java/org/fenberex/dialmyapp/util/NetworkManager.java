package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.fenberex.dialmyapp.api.DMAController;

/**
 * Network and interception state as the SDK's screens and reporters ask for it.
 */
public class NetworkManager implements Injectable {
    private final Context context;

    public NetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * True while the SDK runs and the user has not stopped call interception.
     */
    public boolean ifCallInterceptionIsEnabled() {
        return !DMAController.getStoppedState(context) && DMAController.getStoredInterceptingState(context);
    }

    public boolean ifInRoaming() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }

    @Override
    public String getName() {
        return "NetworkManager";
    }

    @Override
    public void destroy() {
    }
}
