/*
 * Turns the file URI carried by a capture result intent into a one-element JSON array holding a
 * {name, fullPath} entry from uriToEntry, and reports it to the Cordova callback with status OK.
 */
package org.fenberex.obfuscated;

import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

public class CaptureIntentTask extends CaptureTask {

    public final Intent intent;

    public CaptureIntentTask(Capture capture, CallbackContext callbackContext, Intent intent) {
        super(capture, callbackContext);
        this.intent = intent;
    }

    @Override
    public void run() {
        final Uri fileUri = this.intent.getData();
        final JSONArray mediaFiles = new JSONArray();
        final JSONObject mediaObject = uriToEntry(fileUri);
        mediaFiles.put(mediaObject);
        sendResult(new PluginResult(PluginResult.Status.OK, mediaFiles));
    }
}
