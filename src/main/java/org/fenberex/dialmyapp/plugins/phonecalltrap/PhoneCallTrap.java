/*
 * Gives the web layer a native signal for phone call state by registering one call-state listener
 * with the telephony service and handing it the web callback. Each call to execute ignores its
 * action and arguments: it makes sure the listener is registered, then gives the listener the
 * callback of that call.
 */
package org.fenberex.dialmyapp.plugins.phonecalltrap;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.obfuscated.CallStateListener;

public class PhoneCallTrap extends CordovaPlugin {

    /**
     * Stays null until startListening first runs, and serves as the guard that keeps registration
     * to one per plugin instance.
     */
    public CallStateListener listener;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Registration must come before the next line, because the listener only exists after
        // startListening.
        startListening();

        listener.setCallbackContext(callbackContext);

        return true;
    }

    public final void startListening() {
        // Once set, the field stays set even if listen below threw, so registration is not tried
        // again.
        if (listener != null)
            return;

        listener = new CallStateListener();

        TelephonyManager manager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        try {
            manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        catch (Exception e) {
            BaseApplication.i("Exception in TelephonyManager listener: " + e);
        }
    }
}
