/*
 * Base plugin holding one subscription callback; sendEvent keeps that callback open so it can
 * deliver many events, and needs subscribeCallback set first.
 */
package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public abstract class SubscribePlugin extends PlatformPlugin {
    public CallbackContext subscribeCallback;

    public void sendEvent(JSONObject event) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, event);
        result.setKeepCallback(true);
        subscribeCallback.sendPluginResult(result);
    }

}
