package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.WorkManager;


import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.netconnection.OkHttpClient;
import org.fenberex.obfuscated.RequestClient;

import stubs.backend.BackendServer;
import stubs.backend.BackendTls;

/** GAManager sends its queued hits to the analytics host; a failed send keeps them and schedules its job to retry. */
@RunWith(RobolectricTestRunner.class)
public class GAManagerTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        BackendTls.trustItsCertificate();
        app = SdkTestSupport.setUp();
        OkHttpClient.instance = null;
        RequestClient.instance = null;
    }

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    /** Polls; with runMainLooper the main looper's posts (job scheduling among them) run meanwhile. */
    private static void waitFor(String what, boolean runMainLooper, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            if (runMainLooper) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static class FailedSends {
        final AtomicInteger count = new AtomicInteger();

        @Subscribe
        public void on(GAManager.GAManagerSendEvent event) {
            if (!event.isSuccess()) count.incrementAndGet();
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

        FailedSends failed = new FailedSends();
        EventBus.getDefault().register(failed);
        try {
            for (int i = 1; i <= 22; i++) {
                GAManager.reportEvent(InjectingRef.getApplicationInstance(app), "calls", "outgoing", "hit" + i, null, null);
            }
            // every send failed; each scheduled the retry job (its posts wait on the main looper)
            waitFor("22 failed sends", false, () -> failed.count.get() == 22);
        } finally {
            EventBus.getDefault().unregister(failed);
        }
        assertEquals(22, ga.queue.getAll().size());

        // the failures scheduled the GAManager job
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WorkManager.getInstance(app).getWorkInfosByTag("one_time_start_GAManager").get().isEmpty());

        // back up: the job WorkManager runs (DialMyAppWorker hands it to the subsystem) delivers the first 20 in one batch
        server = BackendServer.start(port);
        waitFor("a batch sent", true, () -> !server.requests("/batch").isEmpty());
        List<BackendServer.Recorded> batches = server.requests("/batch");
        assertEquals(20, batches.get(0).body.split("\n").length);
        assertTrue(batches.get(0).body.contains("el=hit20"));
        assertFalse(batches.get(0).body.contains("el=hit21"));
        assertTrue(batches.get(0).body.contains("tid=UA-1-1"));

        // the next hit goes out with whatever is left over
        GAManager.reportEvent(InjectingRef.getApplicationInstance(app), "calls", "outgoing", "hit23", null, null);
        waitFor("the rest sent", true, () -> ga.queue.getAll().isEmpty());
        assertEquals(23, server.hits().size());

        // a single hit goes to /collect
        ga.trackPageView("/profile/acme-telecom");
        waitFor("one hit sent", true, () -> server.requests("/collect").size() == 1);
        assertTrue(server.requests("/collect").get(0).body.contains("t=pageview"));
        assertEquals(23 + 1, server.hits().size());
        waitFor("queue empty", true, () -> ga.queue.getAll().isEmpty());

        // a lone redirected item (marker and URL, no newline) goes to its URL and leaves the queue
        server.handle("/redirected", ex -> ex.send(200, "text/plain", new byte[0]));
        ga.enqueue("@239@" + server.url("https", "/redirected"));
        waitFor("redirected item sent", true, () -> ga.queue.getAll().isEmpty());
        assertEquals(1, server.requests("/redirected").size());
    }
}
