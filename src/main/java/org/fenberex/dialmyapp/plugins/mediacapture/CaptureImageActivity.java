package org.fenberex.dialmyapp.plugins.mediacapture;

import android.view.View;

/**
 * Photo capture screen: the camera fragment from CameraFragmentFactory (layout type 1) takes the
 * picture into the EXTRA_OUTPUT Uri and finishes this activity.
 */
public class CaptureImageActivity extends CaptureBaseActivity {

    @Override
    public int getLayoutType() {
        return 1;
    }

    /**
     * The shutter belongs to the fragment; this screen has no button of its own.
     */
    @Override
    public void onClick(View view) {
    }
}
