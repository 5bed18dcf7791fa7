package org.fenberex.dialmyapp.services;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.backend.BackendServer;

/** The push service, started with a push action: it runs it in the foreground, then stops. */
@RunWith(RobolectricTestRunner.class)
public class ProcessPushDataServiceTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ServiceController<ProcessPushDataService> start(Intent intent) {
        return Robolectric.buildService(ProcessPushDataService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void vibroVibratesForItsDurationThenStops() {
        ProcessPushDataService service = start(new Intent("vibro").putExtra("duration", 2)).get();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(200, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aConfigurationActionFetchesTheConfiguration() throws Exception {
        ProcessPushDataService service = start(new Intent("appConfigUpdateAction")).get();

        await(() -> server.requests("/phone.configuration").size() == 1);
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // a force update with an empty profile list has nothing to do and stops
        service = start(new Intent("forceUpdateProfiles").putExtra("profiles", "")).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
