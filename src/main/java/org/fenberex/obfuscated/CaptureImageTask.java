/*
 * Reports a capture file to the Cordova callback; run does not capture anything itself. It looks
 * up Capture.jpg through MediaPluginsUtils.getMediaFile, converts it with the inherited
 * fileToEntry, and sends a one-element JSON array with status OK through sendResult.
 */
package org.fenberex.obfuscated;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

public class CaptureImageTask extends CaptureTask {

    public CaptureImageTask(Capture mediaCapture, CallbackContext callbackContext) {
        super(mediaCapture, callbackContext);
    }

    /**
     * Reports the capture image file back to the callback.
     */
    @Override
    public void run() {
        File mediaFile = MediaPluginsUtils.getMediaFile(capture.webView.getContext(), "Capture.jpg");

        JSONArray resultArray = new JSONArray();
        resultArray.put(fileToEntry(mediaFile));

        sendResult(new PluginResult(PluginResult.Status.OK, resultArray));

        }

}
