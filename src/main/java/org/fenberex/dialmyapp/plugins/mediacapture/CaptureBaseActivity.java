/*
 * Base activity for camera capture that reads the output Uri and the quality string from its
 * launching intent. A subclass whose getLayoutType returns 1 gets a fragment from
 * CameraFragmentFactory, which receives the same Uri and quality. Any other layout type gets a
 * SurfaceView and a shutter button driving android.hardware.Camera directly. In that path,
 * surfaceCreated opens the camera and picks preview and picture sizes by quality, surfaceChanged
 * restarts the preview, and surfaceDestroyed releases the camera. Subclasses handle shutter clicks
 * and reach the camera state through the getters.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;

import org.fenberex.dialmyapp.webview.R;
import org.fenberex.obfuscated.CameraFragmentFactory;

public abstract class CaptureBaseActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    public Uri outputUri;
    public String quality;
    public SurfaceHolder surfaceHolder;
    public Camera camera;
    public List<Camera.Size> previewSizes;
    public List<Camera.Size> videoSizes;
    public ImageButton shutterButton;

    /**
     * A value of 1 selects the fragment layout; any other value selects the SurfaceView layout
     * with a shutter button.
     */
    public abstract int getLayoutType();

    public Camera.Size getPreviewSize() {
        return chooseSize(previewSizes);
    }

    public Camera.Size choosePictureSize(List<Camera.Size> pictureSizes) {
        return chooseSize(pictureSizes);
    }

    /**
     * getSupportedVideoSizes returns null when the camera has no separate video sizes, and in that
     * case the preview sizes are used instead.
     */
    public Camera.Size getVideoSize() {
        if (videoSizes != null) {
            return chooseSize(videoSizes);
        }
        return getPreviewSize();
    }

    public ImageButton getShutterButton() {
        return shutterButton;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Passed to Parameters.setRotation for captured pictures; subclasses may override the default
     * of 0.
     */
    public int getCaptureRotation() {
        return 0;
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    public String getQuality() {
        return quality;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        quality = getIntent().getStringExtra("EXTRA_QUALITY");
        if (getLayoutType() == 1) {
            setContentView(R.layout.activity_camera);
            // After a recreation, the FragmentManager restores the existing fragment itself, so
            // one is added only on first creation.
            if (savedInstanceState == null) {
                Bundle extras = new Bundle();
                extras.putParcelable("uri", outputUri);
                extras.putString("quality", quality);

                Fragment cameraFragment = CameraFragmentFactory.createFragment();
                cameraFragment.setArguments(extras);

                getFragmentManager().beginTransaction().replace(R.id.camera_container, cameraFragment).commit();
            }
        } else {
            setContentView(R.layout.dma_capture_base_activity);

            // In this path shutterButton and surfaceHolder are set here; in the fragment path both
            // stay null.
            shutterButton = findViewById(R.id.dma_capture_base_activity_button);
            shutterButton.setOnClickListener(this);

            SurfaceView cameraView = findViewById(R.id.dma_capture_base_activity_surface_view);

            surfaceHolder = cameraView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a surface there is nothing to show a preview on.
        if (surfaceHolder.getSurface() == null) return;

        try {
            // The preview is stopped before the display is set again; stopPreview throws if the
            // camera is unusable, and that failure is ignored.
            camera.stopPreview();
        } catch (Exception e) {
            // ignore
        }

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open throws RuntimeException when the camera is unavailable or in use. The
            // method then returns with no sizes chosen and no preview running.
            camera = Camera.open();
            // A 90-degree rotation shows the preview upright in portrait.
            camera.setDisplayOrientation(90);
        } catch (RuntimeException e) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();

        previewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        videoSizes = parameters.getSupportedVideoSizes();

        Camera.Size previewSize = getPreviewSize();
        Camera.Size pictureSize = choosePictureSize(pictureSizes);

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        parameters.setRotation(getCaptureRotation());

        // Sizes and rotation only take effect once the changed Parameters are written back to the
        // camera.
        camera.setParameters(parameters);

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is stopped before release, then set to null, so it must be reopened before
        // any later use. It is null when opening it failed.
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Picks an entry by quality in the order the camera reports the sizes. For example, with 5
     * sizes, "high" takes index 0, "medium" takes index 5/2 = 2, and "low" or any other string
     * takes index 4.
     */
    public final Camera.Size chooseSize(List<Camera.Size> sizes) {
        if (quality.equals("high")) {
            return sizes.get(0);
        } else if (quality.equals("medium")){
            return sizes.get(sizes.size() / 2);
        }
        return sizes.get(sizes.size() - 1);
    }
}
