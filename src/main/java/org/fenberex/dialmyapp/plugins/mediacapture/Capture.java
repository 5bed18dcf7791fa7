/*
 * Turns a JavaScript capture action into a camera or microphone capture and answers through the
 * Cordova callback. execute stores the callback context and the quality and duration options in
 * fields, resetting them on each call. If camera and microphone permission are both already
 * granted, it starts the capture at once; otherwise it stores the action and asks for both
 * permissions, and onRequestPermissionResult replays that action. Audio, image and video captures
 * are launched for result with request codes 0, 1 and 2. onActivityResult uses that code to pick a
 * background task on Cordova's thread pool, or sends an error, so a newer execute call replaces
 * the callback of an earlier pending one.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.obfuscated.CaptureIntentTask;
import org.fenberex.obfuscated.CaptureImageTask;
import org.fenberex.obfuscated.PluginError;
import org.fenberex.obfuscated.VideoCaptureTask;

public class Capture extends CordovaPlugin
{
    public CallbackContext callbackContext; // The callback context from which we were invoked.
    /**
     * Marks this plugin's permission request; onRequestPermissionResult ignores results carrying
     * any other code.
     */
    public final int requestCode          = 125;
    /**
     * Sent back as an OK result when a capture ends without RESULT_OK and the array is not empty;
     * execute resets it to empty, and this file never adds to it.
     */
    public JSONArray results              = null;
    public String action                  = "";
    /**
     * Seconds of video: CaptureVideoActivity multiplies it by 1000 for its timeout, and 0 means no
     * time limit.
     */
    public double duration                = 0.0f;
    public String quality                 = "low";


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every field is reset here so options from an earlier call never carry into this one.
        this.callbackContext = callbackContext;
        this.results = new JSONArray();
        this.duration = 0.0f;
        this.quality = "low";

        // optJSONObject yields null when args is empty or its first item is not an object, and
        // then the defaults just set stay in force.
        JSONObject options = args.optJSONObject(0);
        if (options != null) {
            duration = options.optDouble("duration", 0.0f);
            quality = options.optString("quality", "low");
        }

        // Both permissions are required for every action, including audio-only and image capture.
        if (cordova.hasPermission(Manifest.permission.RECORD_AUDIO)
                && cordova.hasPermission(Manifest.permission.CAMERA)) {

            if (action.equals("captureAudio")) {
                startAudioCapture();
            } else if (action.equals("captureImage")) {
                startImageCapture(quality);
            } else if (action.equals("captureVideo")) {
                startVideoCapture(quality, duration);
            } else {
                // Returning false lets Cordova report an unknown action; no deletion is scheduled
                // in that case.
                return false;
            }

            MediaPluginsUtils.scheduleMediaFilesDelete(cordova.getActivity());
        }
        else {
            // The action is kept for onRequestPermissionResult; quality and duration already sit
            // in their fields for the replay.
            this.action = action;
            cordova.requestPermissions(this, requestCode, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        }
        // True is returned even while permission is pending, because the answer arrives later
        // through callbackContext.
        return true;
    }

    public final void startAudioCapture() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        cordova.startActivityForResult(this, intent, 0);
    }

    public final void startImageCapture(String quality) {
        Intent intent = new Intent(cordova.getActivity(), CaptureImageActivity.class);
        intent.putExtra("EXTRA_QUALITY", quality);
        // The file is created and made writable before the activity starts, because the activity
        // writes into it through the Uri passed as EXTRA_OUTPUT.
        File output = MediaPluginsUtils.getMediaFile(cordova.getActivity(), "Capture.jpg");
        try {
            prepareOutputFile(output);
        } catch (IOException e) {
            sendError(PluginError.create(0));
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        try {
            cordova.startActivityForResult(this, intent, 1);
        } catch (ActivityNotFoundException e) {
            String message = "CaptureImageActivity is not declared. Cannot start it";
            Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_SHORT).show();
            BaseApplication.i("CaptureImageActivity is not in Manifest, cannot start it");
        }
    }

    /**
     * createNewFile does nothing when the file already exists, and setWritable(true, false) grants
     * write access to all users, not only the owner.
     */
    public static void prepareOutputFile(File output) throws IOException {
        output.createNewFile();
        output.setWritable(true, false);
    }

    public final void startVideoCapture(String quality, double duration) {
        Intent intent = new Intent(cordova.getActivity(), CaptureVideoActivity.class);
        intent.putExtra("EXTRA_DURATION", duration);
        intent.putExtra("EXTRA_QUALITY", quality);
        File output = MediaPluginsUtils.getMediaFile(cordova.getActivity(), "Capture.mp4");

        try {
            // Unlike the image path, an existing video file is deleted first, so createNewFile
            // always leaves a fresh empty file.
            if (output.exists()) {
                output.delete();
            }
            prepareOutputFile(output);
        } catch (IOException e) {
            sendError(PluginError.create(0));
            return;
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        try {
            cordova.startActivityForResult(this, intent, 2);
        } catch (ActivityNotFoundException e) {
            String message = "CaptureVideoActivity is not declared. Cannot start it";
            Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_SHORT).show();
            BaseApplication.i("CaptureVideoActivity is not in Manifest, cannot start it");
        }
    }

    public void sendError(JSONObject error) {
        callbackContext.error(error);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK starts a task; a cancel or any other code sends the results array if it
        // holds entries, or else error 3.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // Permission is checked again when the result arrives; without RECORD_AUDIO,
                    // error 2 is sent and no task runs.
                    if (PermissionUtils.checkPermissionGranted(webView.getContext(), Manifest.permission.RECORD_AUDIO)) {
                        // Only the audio task gets the returned intent; the image and video tasks
                        // are built from the plugin and callback alone.
                        CaptureIntentTask task = new CaptureIntentTask(this, callbackContext, intent);
                        cordova.getThreadPool().execute(task);
                    } else {
                        sendError(PluginError.create(2));
                    }
                    break;
                case 1:
                    // Image and video both depend on CAMERA and both send error 1 when it is
                    // missing.
                    if (PermissionUtils.checkPermissionGranted(webView.getContext(), Manifest.permission.CAMERA)) {
                        CaptureImageTask imageTask = new CaptureImageTask(this, callbackContext);
                        cordova.getThreadPool().execute(imageTask);
                    }
                    else {
                        sendError(PluginError.create(1));
                    }
                    break;
                case 2:
                    if (PermissionUtils.checkPermissionGranted(webView.getContext(), Manifest.permission.CAMERA)) {
                        VideoCaptureTask videoTask = new VideoCaptureTask(this, callbackContext);
                        cordova.getThreadPool().execute(videoTask);
                    }
                    else {
                        sendError(PluginError.create(1));
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (this.results.length() > 0) {
                // Send Uri back to JavaScript for viewing media files
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, results));
            } else {
                sendError(PluginError.create(3));
            }
        } else {
            if ( this.results.length() > 0) {
                // Send Uri back to JavaScript for viewing media files
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, results));
            } else {
                sendError(PluginError.create(3));
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException
    {
        // Results for other request codes are ignored. Any denied permission clears the stored
        // action and answers with the error onActivityResult sends for a missing permission.
        if(requestCode == this.requestCode)
        {
            // An empty grantResults array skips this loop, so the stored action is replayed as if
            // it had been granted.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    sendError(PluginError.create(action.equals("captureAudio") ? 2 : 1));
                    this.action = "";
                    return;
                }
            }

            if (action.equals("captureAudio")) {
                startAudioCapture();
            } else if (action.equals("captureImage")) {
                startImageCapture(quality);
            } else if (action.equals("captureVideo")) {
                startVideoCapture(quality, duration);
            }
            // Clearing the action keeps a later permission result from replaying the same capture.
            action = "";
        }
    }
}
