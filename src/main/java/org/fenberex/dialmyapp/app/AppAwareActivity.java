/*
 * Base activity that tracks every live instance in a shared list, hooks each one into the
 * application, and offers app-wide exit and back actions. A new activity looks up and injects the
 * application while its base context is attached, unless the component is stopped. It joins the
 * list in onCreate and leaves it in onDestroy. finishAll marks the process as exiting and finishes
 * each listed activity; the process is killed when the last one is destroyed. The class also
 * builds an about dialog with the version and an optional custom title and icon.
 */
package org.fenberex.dialmyapp.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.obfuscated.FeatureFlags;

public class AppAwareActivity extends AppCompatActivity {
    /**
     * Synchronised list in creation order; goBackOnTop treats the last element as the top
     * activity.
     */
    public final static List<AppAwareActivity> activities = Collections.synchronizedList(new LinkedList<AppAwareActivity>());
    public static List getActivities() {
        return activities;
    }

    public BaseApplication application;
    public IconManager iconManager;
    public final String tag;
    /**
     * Set only by finishAll and never cleared here, so from then on any point at which the list
     * becomes empty kills the process.
     */
    public volatile static boolean exiting = false;

    public OnAirManager airManager;

    public AppAwareActivity() {
        tag = getClass().getSimpleName();
    }

    public static void finishAll(final BaseApplication application) {
        finishAll(application, false);
    }

    /**
     * The loop runs on the UI thread. finish only schedules destruction, so the list stays intact
     * while it is iterated and shrinks later in each onDestroy. With excludeFromRecents, only the
     * first app task is hidden from recents.
     */
    public static void finishAll(final BaseApplication application, final boolean excludeFromRecents) {
        exiting = true;

        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AppAwareActivity activity : (List<AppAwareActivity>) getActivities())
                    activity.finish();

                if(excludeFromRecents) {
                    ActivityManager am = (ActivityManager) application.getSystemService(ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.AppTask> tasks = am.getAppTasks();
                        if (tasks != null && tasks.size() > 0)
                            tasks.get(0).setExcludeFromRecents(true);
                    }
                }
            }
        });
    }

    /**
     * Sends a back press to the most recently created activity still listed; any exception is
     * logged at info level instead of propagating.
     */
    public static void goBackOnTop(final BaseApplication application) {
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!getActivities().isEmpty()) {
                        ((AppAwareActivity) getActivities().get(getActivities().size() - 1)).onBackPressed();
                    }
                } catch (Exception e) {
                    BaseApplication.i("onBackPressed err: " + e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Injection happens here, before onCreate, so whatever the injector sets is already in
        // place when onCreate runs.
        initApplication(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate, so the list already includes this activity while the base
        // creation runs.
        getActivities().add(this);
        super.onCreate(savedInstanceState);
        // When the flag is on, the recents entry uses the app name and launcher icon.
        if(FeatureFlags.customTaskDescription) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.dma_dialmyapp_ic_launcher);
            String name = getString(R.string.dialmyapp_name);
            ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(name, icon);
            setTaskDescription(description);
        }
    }

    @Override
    public void onDestroy() {
        // Removal comes before the check below, so the list is empty only when this was the last
        // live activity.
        getActivities().remove(this);

        // the process is killed once the last activity closes after finishAll
        if (getActivities().isEmpty() && exiting)
            Process.killProcess(Process.myPid());

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void showAlert(String title, String imageUrl) {
        // Returns without a dialog when stopped. initApplication skips its setup in that state,
        // and createAlertBuilder relies on application.
        if (DMAController.getStoppedState(getApplicationContext())) {
            return;
        }
        createAlertBuilder(title, imageUrl).create().show();
    }

    public void initApplication(Context context) {
        // When stopped, the activity gets no application, injection or startup, so application
        // stays null.
        if (DMAController.getStoppedState(context)) {
            return;
        }
        // Looked up through this activity rather than through the passed base context.
        application = InjectingRef.getApplicationInstance(this);

        if (application != null) {
            application.inject(this);

            // airManager is used straight after inject, so injection must have set it by this
            // point.
            airManager.setOnAir(true);

            application.startup();
        }
    }

    /**
     * The version text puts name and code into the about_version format: name 2.1 and code 45 give
     * "2.1 (build: 45)". The returned builder is cancelable and has a single Cancel button that
     * dismisses the dialog.
     */
    public final AlertDialog.Builder createAlertBuilder(String customTitle, String imageUrl) {
        BaseApplication.i("app aware activity getAlertInfoBuider");
        final DiscoveryManager discoveryManager = application.get(DiscoveryManager.class);

        View alertView = LayoutInflater.from(this).inflate(R.layout.dma_about, null);
        ((TextView) alertView.findViewById(R.id.version)).setText(
                String.format(
                        getString(R.string.about_version),
                        discoveryManager.getVersionName() + " (build: " + discoveryManager.getVersionCode() + ")"
                )
        );

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        if (customTitle == null) {
            dlg.setTitle(R.string.dialmyapp_name);
        } else {
            dlg.setTitle(customTitle);
        }
        if (imageUrl == null) {
            dlg.setIcon(R.drawable.dma_dialmyapp_ic_launcher);
        } else {
            // The bitmap comes from iconManager through an Await callback and its await result; a
            // null bitmap falls back to the launcher icon.
            ITypedCallback.WithResult<Bitmap> callback = new ITypedCallback.Await<>();
            iconManager.getData(imageUrl, callback);
            Bitmap b = callback.await(null);
            if (b != null) {
                dlg.setIcon(new BitmapDrawable(b));
            } else {
                dlg.setIcon(R.drawable.dma_dialmyapp_ic_launcher);
            }
        }

        return dlg.setCancelable(true)
                .setView(alertView)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

    }


    public void logInfo(String msg) {
        BaseApplication.i(String.format("@%s %s", tag, msg));
    }

    public void logError(String msg) {
        BaseApplication.e(String.format("@%s %s", tag, msg));
    }

}
