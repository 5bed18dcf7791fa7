/*
 * Base for runnable capture jobs: a subclass's run builds media entries with fileToEntry or
 * uriToEntry and hands a PluginResult to sendResult, which forwards it to the stored Cordova
 * callback. Both entry builders produce the same two-key JSON object. They differ only in whether
 * the File is given directly or is obtained by mapping a URI through the capture webview's
 * resource API.
 */
package org.fenberex.obfuscated;

import android.net.Uri;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

public abstract class CaptureTask implements Runnable {

    public final Capture capture;
    public final CallbackContext callbackContext;

    public CaptureTask(Capture capture, CallbackContext callbackContext) {
        this.capture = capture;
        this.callbackContext = callbackContext;
    }

    public void sendResult(PluginResult result) {
        this.callbackContext.sendPluginResult(result);
    }

    public final JSONObject fileToEntry(File f) {
        final JSONObject fileJson = new JSONObject();
        try {
            fileJson.put("name", f.getName());
            fileJson.put("fullPath", f.toURI().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileJson;
    }

    public final JSONObject uriToEntry(Uri uri) {
        final File f = capture.webView.getResourceApi().mapUriToFile(uri);
        final JSONObject fileJson = new JSONObject();
        try {
            fileJson.put("name", f.getName());
            fileJson.put("fullPath", f.toURI().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileJson;
    }

    public final Capture getCapture() {
        return this.capture;
    }
}
