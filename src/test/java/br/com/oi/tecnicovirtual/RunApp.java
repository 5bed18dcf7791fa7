package br.com.oi.tecnicovirtual;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import stubs.backend.BackendTls;

/**
 * Starts the app in its host, Robolectric, as the launcher would, against the backend stand-in,
 * and prints what the screen shows and which jobs the SDK scheduled. Not part of the test suite:
 * run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void launch() throws Exception {
        BackendTls.trustItsCertificate();
        try (BackendServer backend = BackendServer.start(0)) {
            // the host's part: WorkManager as androidx.startup would set it up, the SDK's hosts on this machine
            Application app = RuntimeEnvironment.getApplication();
            SdkTestSupport.initWorkManager(app);
            RestClientConfiguration.setAPIServerHost(backend.host(), app);
            RestClientConfiguration.setGAServerHost(backend.host(), app);
            RestClientConfiguration.setStorageServerHost(backend.host(), app);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("== " + app.getClass().getName() + " started " + activity.getClass().getName());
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

            // the SDK starts 10 s after the application
            SdkTestSupport.runDelayedStart();
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfos(androidx.work.WorkQuery.fromStates(
                    WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED)).get()) {
                System.out.println("job: " + info.getTags() + " " + info.getState());
            }
            System.out.println("backend received: " + backend.requests().size() + " requests");
        }
    }
}
