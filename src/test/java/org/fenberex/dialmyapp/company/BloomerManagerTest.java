package org.fenberex.dialmyapp.company;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.InjectingRef;

import stubs.backend.BackendServer;

/** The bloom filter of known numbers: downloaded at start, updated when a newer one is named, kept over a restart. */
@RunWith(RobolectricTestRunner.class)
public class BloomerManagerTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        RestClientConfiguration.setStorageServerHost(server.host(), app);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theFilterIsDownloadedUpdatedOnDemandAndSurvivesARestart() throws Exception {
        SdkTestSupport.runDelayedStart();
        final BloomerManager bloomer = InjectingRef.getApplicationInstance(app).get(BloomerManager.class);
        await(() -> bloomer.version == 4 && new File(app.getFilesDir(), "bloomer.bloom").exists());
        assertFalse(bloomer.isAbsent("+5521990000001"));
        assertTrue(bloomer.isAbsent("+5500000000099"));
        assertEquals("br", bloomer.extras.get("region"));

        // the profile answers name the bloomer version: the same one asks for nothing, a newer one downloads
        final int downloads = server.requests("/phone.bloom").size();
        bloomer.scheduleUpdate(4);
        bloomer.scheduleUpdate(5);
        await(() -> server.requests("/phone.bloom").size() == downloads + 1);

        // after a restart the stored filter answers before any download
        final BloomerManager restarted = new BloomerManager(app);
        assertTrue(restarted.hasNoFilter());
        restarted.configure();
        await(() -> restarted.version == 4);
        assertFalse(restarted.isAbsent("+5511980000010"));
        assertTrue(restarted.isAbsent("+5500000000099"));
        assertEquals(downloads + 1, server.requests("/phone.bloom").size());
    }

    @Test
    public void theJsonFormReadsToTheSameFilter() throws Exception {
        BloomerManager bloomer = new BloomerManager(app);
        byte[] json = server.data.bloomJson().toString().getBytes(StandardCharsets.UTF_8);
        assertTrue(bloomer.loadFromJson(new ByteArrayInputStream(json)));
        assertEquals(4, bloomer.version);
        for (String phone : server.data.phones) {
            assertFalse(phone, bloomer.isAbsent(phone));
        }
        assertTrue(bloomer.isAbsent("+5500000000099"));
        assertFalse(bloomer.loadFromJson(new ByteArrayInputStream("{\"version\":5}".getBytes(StandardCharsets.UTF_8))));
        assertEquals(4, bloomer.version);
    }
}
