package org.fenberex.obfuscated;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

/**
 * Reports the "Capture.mp4" file that CaptureVideoActivity recorded into.
 */
public class VideoCaptureTask extends CaptureTask {

    public VideoCaptureTask(Capture mediaCapture, CallbackContext callbackContext) {
        super(mediaCapture, callbackContext);
    }

    @Override
    public void run() {
        File mediaFile = MediaPluginsUtils.getMediaFile(capture.webView.getContext(), "Capture.mp4");

        JSONArray resultArray = new JSONArray();
        resultArray.put(fileToEntry(mediaFile));

        sendResult(new PluginResult(PluginResult.Status.OK, resultArray));
    }
}
