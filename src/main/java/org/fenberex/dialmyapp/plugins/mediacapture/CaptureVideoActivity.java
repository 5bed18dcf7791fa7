/*
 * Video recording screen using the SurfaceView path of its base class. The shutter button toggles
 * between preview and recording, and the MediaRecorder is set up from the high camcorder profile
 * scaled by the quality string. It writes to the output Uri's path. A positive duration posts a
 * timeout message through a handler that holds the activity only weakly, so a pending message
 * never keeps a finished activity alive. A timeout or a second press finishes with RESULT_OK,
 * while the back button leaves without setting a result.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.fenberex.dialmyapp.webview.R;

public class CaptureVideoActivity extends CaptureBaseActivity {

    public MediaRecorder mediaRecorder;
    /**
     * Delivers the recording timeout; every path that ends recording early removes the pending
     * message first.
     */
    public WeakActivityHandler handler;

    private static final int MSG_RECORDING_TIMEOUT = 1;

    public double duration;
    /**
     * Starts in preview; onClick moves to recording only after mediaRecorder.start succeeds.
     */
    public int state = STATE_PREVIEW;
    private static final int STATE_RECORDING = 1; //Capturing video now
    private static final int STATE_PREVIEW = 2;   //Preview mode

    public static final class WeakActivityHandler extends Handler {
        public final WeakReference<CaptureVideoActivity> activityRef;

        public WeakActivityHandler(CaptureVideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECORDING_TIMEOUT:
                    final CaptureVideoActivity activity = activityRef.get();
                    if (activity != null) {
                        handleTimeout(activity);
                    }
                    break;
            }
        }
    }

    /**
     * Reached from the handler only after the weak reference has been checked and is still live.
     */
    public static void handleTimeout(CaptureVideoActivity activity) {
        activity.finishRecording();
    }

    @Override
    public void onBackPressed() {
        // The timeout is removed first, so it cannot call finishRecording after the activity has
        // been left.
        handler.removeMessages(MSG_RECORDING_TIMEOUT);
        stopRecording();
        // No result is set on this path, so Capture receives RESULT_CANCELED and answers from its
        // results array or with an error.
        super.onBackPressed();
    }

    @Override
    public int getLayoutType() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which creates the shutter button because getLayoutType
        // returns 0.
        getShutterButton().setImageResource(R.drawable.dma_btn_shutter_video);
        // Without the extra the duration is 0: no timeout, recording runs until stopped.
        duration = getIntent().getDoubleExtra("EXTRA_DURATION", 0);
        handler = new WeakActivityHandler(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The base class releases the camera before the recorder is reset and released.
        super.surfaceDestroyed(holder);
        if (this.mediaRecorder != null) {
            this.mediaRecorder.reset();
            this.mediaRecorder.release();
        }
    }

    public final void stopRecording() {
        // A recorder whose prepare() failed was never started; stop() would throw on it.
        if (this.mediaRecorder != null && state == STATE_RECORDING) {
            // reset after stop returns the recorder to its initial state, so startRecording can
            // configure it again.
            this.mediaRecorder.stop();
            this.mediaRecorder.reset();
        }
    }

    public final void finishRecording() {
        stopRecording();
        state = STATE_PREVIEW;
        // RESULT_OK makes Capture run its VideoCaptureTask on the recorded file.
        setResult(Activity.RESULT_OK);
        finish();
    }


    public final void startRecording(Surface surface) throws IOException {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }

        // MediaRecorder needs this order: the camera before the sources, the sources before
        // setProfile, the profile before the bit-rate overrides, and the output file before
        // prepare.
        mediaRecorder.setPreviewDisplay(surface);
        mediaRecorder.setCamera(getCamera());
        // 90 matches the display orientation set in the base class, so the file plays upright.
        mediaRecorder.setOrientationHint(90);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        mediaRecorder.setProfile(profile);
        // For example, with a profile bit rate of 12,000,000, "low" gives 400,000, "medium" gives
        // 800,000, and any other string gives 6,000,000; only "low" also lowers audio to 64,000.
        if (getQuality().equals("low")) {
            mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate / 30);
            mediaRecorder.setAudioEncodingBitRate(64000);
        } else if (getQuality().equals("medium")) {
            mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate / 15);
        } else {
            mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate / 2);
        }

        Camera.Size size = getVideoSize();

        mediaRecorder.setVideoSize(size.width, size.height);
        // The path comes from the file Uri that Capture created and made writable.
        mediaRecorder.setOutputFile(getOutputUri().getPath());

        if (this.duration > 0) {
            // The delay is in milliseconds, so duration 2.5 gives 2500. If prepare throws
            // afterwards, onClick removes the message again.
            handler.sendEmptyMessageDelayed(MSG_RECORDING_TIMEOUT, (int)(this.duration * 1000));
        }

        try {
            // An IllegalStateException from prepare is swallowed here, while an IOException
            // reaches onClick.
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (state) {
            case STATE_PREVIEW:
                try {
                    // The preview is stopped and the camera unlocked so that MediaRecorder can
                    // take the camera over.
                    getCamera().stopPreview();
                    getCamera().unlock();
                    startRecording(getSurfaceHolder().getSurface());
                } catch (Exception e) {
                    e.printStackTrace();
                    // No recording started, so no timeout may finish it as a success.
                    handler.removeMessages(MSG_RECORDING_TIMEOUT);
                    return;
                }
                // Start runs outside the try, and the state changes only after it returns.
                this.mediaRecorder.start();
                state = STATE_RECORDING;
                getShutterButton().setImageResource(R.drawable.dma_btn_shutter_video_recording);
                break;
            case STATE_RECORDING:
                // A manual stop cancels the pending timeout before finishing with RESULT_OK.
                handler.removeMessages(MSG_RECORDING_TIMEOUT);
                finishRecording();
                break;
            default:
                throw new IllegalStateException("Unsupported state");
        }
    }
}
