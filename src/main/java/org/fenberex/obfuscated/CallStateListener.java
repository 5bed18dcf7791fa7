/*
 * Forwards each telephony call-state change to a Cordova callback as a kept-alive OK result that
 * carries the state's name. Changes arriving before setCallbackContext is called are dropped.
 */
package org.fenberex.obfuscated;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class CallStateListener extends PhoneStateListener {

	public CallbackContext callbackContext;

	@Override
    public void onCallStateChanged(int state, String num) {
        super.onCallStateChanged(state, num);

		if (callbackContext == null) {
			return;
		}

		// A state outside the three cases below is sent as the empty string.
		String data = "";
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
				data = "IDLE";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
				data = "OFFHOOK";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
				data = "RINGING";
				break;
        }

		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		// Keeping the callback lets the same context receive every later state change, not just
		// the first.
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
    }

	public void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

}
