package br.com.oi.tecnicovirtual;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, as the launcher would, and prints what the screen shows.
 * Not part of the test suite: run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getApplication().getClass().getName() + " started " + activity.getClass().getName());
        System.out.println("web view: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            AlertDialog alert = (AlertDialog) dialog;
            Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            System.out.println("dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage()
                    + " | [" + positive.getText() + "] [" + negative.getText() + "]");
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("permissions requested (code " + request.requestCode + "): " + String.join(", ", request.requestedPermissions));
    }
}
