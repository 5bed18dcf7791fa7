package org.fenberex.obfuscated;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Camera fragment of the photo capture screen. Arguments: "uri" (where the JPEG goes) and
 * "quality" ("high", "medium" or anything else for low). It finishes its activity with RESULT_OK
 * once the picture is written, RESULT_CANCELED when there is no camera or the write fails.
 */
public class CameraFragmentFactory {

    public static Fragment createFragment() {
        return new CameraFragment();
    }

    public static class CameraFragment extends Fragment
            implements SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback {

        public Camera camera;
        public SurfaceHolder surfaceHolder;
        public boolean surfaceReady;
        public boolean takingPicture;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(getActivity());
            SurfaceView preview = new SurfaceView(getActivity());
            root.addView(preview, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ImageButton shutterButton = new ImageButton(getActivity());
            shutterButton.setImageResource(android.R.drawable.ic_menu_camera);
            shutterButton.setOnClickListener(this);
            root.addView(shutterButton, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

            surfaceHolder = preview.getHolder();
            surfaceHolder.addCallback(this);
            return root;
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                BaseApplication.i("CameraFragment: cannot open the camera: " + e.getMessage());
                camera = null;
            }
            if (camera == null) {
                finishActivity(Activity.RESULT_CANCELED);
                return;
            }
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choosePictureSize(parameters.getSupportedPictureSizes(),
                    getArguments().getString("quality"));
            if (size != null) {
                parameters.setPictureSize(size.width, size.height);
                camera.setParameters(parameters);
            }
            if (surfaceReady) {
                startPreview();
            }
        }

        @Override
        public void onPause() {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            super.onPause();
        }

        /**
         * The same rule as the video screen: "high" takes the first listed size, "medium" the middle
         * one, anything else the last.
         */
        public static Camera.Size choosePictureSize(List<Camera.Size> sizes, String quality) {
            if (sizes == null || sizes.isEmpty()) {
                return null;
            }
            if ("high".equals(quality)) {
                return sizes.get(0);
            } else if ("medium".equals(quality)) {
                return sizes.get(sizes.size() / 2);
            }
            return sizes.get(sizes.size() - 1);
        }

        public void startPreview() {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                BaseApplication.i("CameraFragment: preview failed: " + e.getMessage());
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            if (camera != null) {
                startPreview();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            if (camera != null) {
                camera.stopPreview();
            }
        }

        @Override
        public void onClick(View view) {
            if (camera != null && !takingPicture) {
                takingPicture = true;
                camera.takePicture(null, null, this);
            }
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // A file Uri, as for the video screen's recorder.
            Uri uri = getArguments().getParcelable("uri");
            try (OutputStream out = new FileOutputStream(uri.getPath())) {
                out.write(data);
            } catch (IOException | RuntimeException e) {
                BaseApplication.i("CameraFragment: cannot write the picture: " + e.getMessage());
                finishActivity(Activity.RESULT_CANCELED);
                return;
            }
            finishActivity(Activity.RESULT_OK);
        }

        public void finishActivity(int resultCode) {
            Activity activity = getActivity();
            activity.setResult(resultCode);
            activity.finish();
        }
    }
}
