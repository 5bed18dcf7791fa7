package org.fenberex.dialmyapp.app;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.activities.OutgoingCallActivity;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.setUp();
    }

    @After
    public void tearDown() {
        BaseApplication.IS_TEST = false;
        BaseApplication.removeLogsCallback();
    }

    @Test
    public void aScheduledJobRunsItsSubsystem() throws Exception {
        Bundle data = new Bundle();
        data.putBoolean("ignorePhoneState", true);
        data.putString("url", "https://127.0.0.1/profile");
        WakeUpServiceJob.scheduleOneTimeJobSafely("StartProfileIfCallInProgress_" + System.currentTimeMillis(), 0L, 0L, data, app);

        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OutgoingCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://127.0.0.1/profile", started.getStringExtra("url"));
        // the ended job leaves the event bus, though this subsystem posts no finished event
        await(() -> !EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class));
    }

    @Test
    public void inJobModeBroadcastsAreReplayedWithTheirDataAndWithoutExtras() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dma_use_job_for_receiver", true).commit();
        BaseApplication.IS_TEST = true;
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<String> logs = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("event"));
            }
        }, new IntentFilter(BaseApplication.LUCY_ME_DEBUG));
        InjectingRef.getApplicationInstance(app);
        BaseApplication.setLogsCallback(new ITypedCallback<String>() {
            @Override
            public void onSucceed(String line) {
                logs.add(line);
            }
        });

        // Robolectric registers manifest receivers with their actions only (no <data>), so the
        // package broadcast is handed to the manifest receiver directly, as the system does
        new AppReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")));
        app.sendBroadcast(new Intent("org.fenberex.dialmyapp.VERSION_RE_INIT"));

        await(() -> events.contains("PACKAGE_REMOVED_TEST_HANDLED") && events.contains("ORG_MBTE_DIALMYAPP_VERSION_RE_INIT_TEST_HANDLED"));
        for (String line : logs)
            assertFalse(line, line.contains("catch in AppReceiver"));
        assertTrue(logs.toString(), logs.toString().contains("WakeUpServiceJob finish"));
    }
}
