package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.netconnection.OkHttpClient;
import org.fenberex.obfuscated.RequestClient;

import stubs.backend.BackendServer;
import stubs.backend.BackendTls;

/** GAManager sends its queued hits to the analytics host and retries failed sends through its job. */
@RunWith(RobolectricTestRunner.class)
public class GAManagerTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        BackendTls.trustItsCertificate();
        app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG).setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        OkHttpClient.instance = null;
        RequestClient.instance = null;
    }

    @After
    public void tearDown() {
        if (server != null) server.close();
        WorkManagerImpl.setDelegate(null);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void queuedHitsGoToCollectOrBatchAndFailedSendsAreRetriedByTheJob() throws Exception {
        // the analytics host is down: nobody listens on its port yet
        BackendServer probe = BackendServer.start(0);
        int port = probe.port();
        probe.close();
        RestClientConfiguration.setGAServerHost("127.0.0.1:" + port, app);
        RestClientConfiguration.setAPIServerHost("127.0.0.1:" + port, app);
        GAManager ga = InjectingRef.getManager(app).get(GAManager.class);
        ga.setTrackingId("UA-1-1");

        for (int i = 1; i <= 22; i++) {
            GAManager.reportEvent(InjectingRef.getApplicationInstance(app), "calls", "outgoing", "hit" + i, null, null);
        }
        waitFor("22 hits queued", () -> ga.queue.getAll().size() == 22);

        // back up: the retry job that each failed send scheduled delivers the first 20 in one batch
        server = BackendServer.start(port);
        waitFor("a batch sent", () -> ga.queue.getAll().size() == 2);
        List<BackendServer.Recorded> batches = server.requests("/batch");
        assertEquals(1, batches.size());
        assertEquals(20, batches.get(0).body.split("\n").length);
        assertTrue(batches.get(0).body.contains("el=hit20"));
        assertFalse(batches.get(0).body.contains("el=hit21"));
        assertTrue(batches.get(0).body.contains("tid=UA-1-1"));

        // the next hit sends the two left over with it
        GAManager.reportEvent(InjectingRef.getApplicationInstance(app), "calls", "outgoing", "hit23", null, null);
        waitFor("the rest sent", () -> ga.queue.getAll().isEmpty());
        assertEquals(3, server.requests("/batch").get(1).body.split("\n").length);

        // a single hit goes to /collect
        ga.trackPageView("/profile/acme-telecom");
        waitFor("one hit sent", () -> server.requests("/collect").size() == 1);
        assertTrue(server.requests("/collect").get(0).body.contains("t=pageview"));
        assertEquals(23 + 1, server.hits().size());
        waitFor("queue empty", () -> ga.queue.getAll().isEmpty());
    }
}
