package org.fenberex.dialmyapp.plugins.mediacapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.webview.Page;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.dialmyapp.webview.WebViewActivity;

import stubs.backend.BackendServer;

/** The page's Capture actions through the web screen's Cordova bridge; the camera is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private Application app;
    private BackendServer server;
    private WebViewActivity screen;
    private Page page;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        String url = server.url("https", "/assets/lucy/standard.html?profile=acme-telecom");
        screen = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("url", url)).setup().get();
        page = new Page(screen, server.url("https", "/"));

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                17000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The screen the plugin started answers with the result it set when it finished. */
    private void answerFrom(ShadowActivity.IntentForResult request, Activity captureScreen) {
        assertTrue(captureScreen.isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(captureScreen).getResultCode(), shadowOf(captureScreen).getResultIntent());
    }

    /** The page gets [{name, fullPath}]: the one media file. */
    private File mediaFile(String callbackId) throws Exception {
        Page.Reply reply = page.await(callbackId, 1);
        assertTrue(reply.toString(), reply.ok);
        JSONObject entry = new JSONArray(reply.payload).getJSONObject(0);
        File file = new File(URI.create(entry.getString("fullPath")));
        assertEquals(file.getName(), entry.getString("name"));
        return file;
    }

    private int errorCode(String callbackId) throws Exception {
        Page.Reply reply = page.await(callbackId, 1);
        assertFalse(reply.ok);
        return new JSONObject(reply.payload).getInt("code");
    }

    @Test
    public void photoVideoAndAnotherAppsRecordingReachThePage() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);

        String image = page.exec("Capture", "captureImage", new JSONObject().put("quality", "high"));
        ShadowActivity.IntentForResult photo = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureImageActivity.class.getName(), photo.intent.getComponent().getClassName());
        CaptureImageActivity photoScreen = Robolectric.buildActivity(CaptureImageActivity.class, photo.intent).setup().get();
        ViewGroup camera = (ViewGroup) ((ViewGroup) photoScreen.findViewById(R.id.camera_container)).getChildAt(0);
        for (int i = 0; i < camera.getChildCount(); i++) {
            if (camera.getChildAt(i) instanceof ImageButton) camera.getChildAt(i).performClick();   // shutter
        }
        answerFrom(photo, photoScreen);
        File jpeg = mediaFile(image);
        assertEquals("Capture.jpg", jpeg.getName());
        assertEquals(Uri.fromFile(jpeg), photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(jpeg.exists());

        String video = page.exec("Capture", "captureVideo", new JSONObject().put("quality", "medium"));
        ShadowActivity.IntentForResult movie = shadowOf(screen).getNextStartedActivityForResult();
        CaptureVideoActivity videoScreen = Robolectric.buildActivity(CaptureVideoActivity.class, movie.intent).setup().get();
        videoScreen.surfaceCreated(videoScreen.getSurfaceHolder());   // the preview surface is there
        videoScreen.getShutterButton().performClick();
        ShadowMediaRecorder recorder = shadowOf(videoScreen.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        videoScreen.getShutterButton().performClick();
        answerFrom(movie, videoScreen);
        File mp4 = mediaFile(video);
        assertEquals("Capture.mp4", mp4.getName());
        assertEquals(mp4.getPath(), recorder.getOutputPath());

        String audio = page.exec("Capture", "captureAudio");
        ShadowActivity.IntentForResult recorderApp = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorderApp.intent.getAction());
        File recording = new File(app.getFilesDir(), "recording-1.amr");
        shadowOf(screen).receiveResult(recorderApp.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recording)));
        assertEquals(recording.getAbsolutePath(), mediaFile(audio).getAbsolutePath());
    }

    @Test
    public void permissionsFirstThenCancelOrRevokedCameraAnswerWithTheError() throws Exception {
        String asked = page.exec("Capture", "captureImage");
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        shadowOf(app).grantPermissions(PERMISSIONS);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult photo = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureImageActivity.class.getName(), photo.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(photo.intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, errorCode(asked));

        String revoked = page.exec("Capture", "captureVideo");
        ShadowActivity.IntentForResult movie = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(screen).receiveResult(movie.intent, Activity.RESULT_OK, null);
        assertEquals(1, errorCode(revoked));
    }

    @Test
    public void refusedPermissionsAnswerWithTheError() throws Exception {
        String refused = page.exec("Capture", "captureVideo");
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, errorCode(refused));
    }
}
