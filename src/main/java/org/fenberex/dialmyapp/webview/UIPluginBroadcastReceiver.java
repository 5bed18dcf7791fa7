package org.fenberex.dialmyapp.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.MapsActivity;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Waits for the place chosen in MapsActivity ("ACTION_COORDINATES_SELECTED") and answers the page's
 * "startActivity" with {address, number, latitude, longitude}, or an error when the user left
 * without choosing; then unregisters itself.
 */
public class UIPluginBroadcastReceiver extends BroadcastReceiver {
    public final BaseApplication application;
    public final CallbackContext callbackContext;

    public UIPluginBroadcastReceiver(BaseApplication application, CallbackContext callbackContext) {
        this.application = application;
        this.callbackContext = callbackContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        application.unregisterReceiver(this);
        if (!intent.hasExtra(MapsActivity.EXTRA_LATITUDE)) {
            callbackContext.error("no place chosen");
            return;
        }
        JSONObject place = new JSONObject();
        try {
            place.put("address", intent.getStringExtra(MapsActivity.EXTRA_ADDRESS));
            place.put("number", intent.getStringExtra(MapsActivity.EXTRA_NUMBER));
            place.put("latitude", intent.getDoubleExtra(MapsActivity.EXTRA_LATITUDE, 0));
            place.put("longitude", intent.getDoubleExtra(MapsActivity.EXTRA_LONGITUDE, 0));
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
            return;
        }
        callbackContext.success(place);
    }
}
