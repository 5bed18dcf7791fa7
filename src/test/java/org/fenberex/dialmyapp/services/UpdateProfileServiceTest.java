package org.fenberex.dialmyapp.services;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.ZipCacheManager;

import stubs.backend.BackendServer;

/** Profiles refreshed on request with the assets they name, and the well-known data job. */
@RunWith(RobolectricTestRunner.class)
public class UpdateProfileServiceTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        RestClientConfiguration.setStorageServerHost(server.host(), app);
        SdkTestSupport.runDelayedStart();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theServiceFetchesTheNamedProfilesAndTheirAssets() throws Exception {
        final CompanyProfileManager manager = InjectingRef.getApplicationInstance(app).get(CompanyProfileManager.class);
        Intent intent = new Intent(app, UpdateProfileService.class).putExtra("profiles", new String[]{"city-power"});
        ServiceController<UpdateProfileService> service = Robolectric.buildService(UpdateProfileService.class, intent).create();
        service.startCommand(0, 1);
        await(() -> manager.profileStore.getProfile("city-power") != null);
        // in the foreground while it worked
        await(() -> shadowOf(service.get()).isForegroundStopped());
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());

        // the profile's assets were fetched with it: its zipped app, asked for as LoadProfileActivity does
        ZipCacheManager zips = InjectingRef.getManager(app).get(ZipCacheManager.class);
        assertNotNull(zips.getIfCached("http://" + server.host() + "/assets/city-power/app.zip"));
        assertNull(zips.getIfCached("http://" + server.host() + "/assets/blue-bank/app.zip"));
        // and its page, served from the device
        int pages = server.requests("/assets/lucy/standard.html").size();
        final List<InputStream> streams = new CopyOnWriteArrayList<>();
        InjectingRef.getManager(app).get(PrefetchManager.class).getData(
                "https://" + server.host() + "/assets/lucy/standard.html?profile=city-power", new ITypedCallback<InputStream>() {
                    @Override
                    public void onSucceed(InputStream data) {
                        streams.add(data);
                    }
                });
        await(() -> streams.size() == 1);
        assertTrue(StreamUtils.getStreamContents(streams.get(0)).contains("City Power"));
        assertEquals(pages, server.requests("/assets/lucy/standard.html").size());
    }

    @Test
    public void theWellknownJobStartedWithTheSdkFetchesTheWellknownPackages() throws Exception {
        String zipPage = "zip://" + server.host() + "/assets/wellknown/standard.zip/index.html";
        await(() -> WellknownManager.isWellknown(zipPage));
        assertTrue(server.requests("/phone.wellknown").get(0).body.contains("\"package\""));
    }
}
