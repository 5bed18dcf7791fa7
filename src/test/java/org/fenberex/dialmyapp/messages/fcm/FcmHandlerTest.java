package org.fenberex.dialmyapp.messages.fcm;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

/** The host's push service hands the SDK its token and its pushes through FcmHandler. */
@RunWith(RobolectricTestRunner.class)
public class FcmHandlerTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        RestClientConfiguration.setStorageServerHost(server.host(), app);
        RestClientConfiguration.setGAServerHost(server.host(), app);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void aFailedSubscriptionIsRetriedByItsJobAndTokensAreSentOncePerPeriod() throws Exception {
        new PreferencesHolder(app).putLong("FcmHandler_subscribeLimitPeriod", 1000L);
        final List<String> outcomes = new CopyOnWriteArrayList<>();
        FcmHandler.OnSubscribePushesListener listener = new FcmHandler.OnSubscribePushesListener() {
            @Override
            public void onSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onError() {
                outcomes.add("error");
            }
        };
        // the backend is down
        int port = server.port();
        server.close();
        Bundle extras = new Bundle();
        extras.putString("appVersion", "1.0");
        FcmHandler.onTokenReceived(app, "token-1", extras, listener);
        await(() -> outcomes.size() == 1);
        assertEquals("error", outcomes.get(0));
        assertEquals("token-1", FcmHandler.getToken(app));

        // back up: the retry job (due after the limit period) subscribes the stored token
        server = BackendServer.start(port);
        FcmHandler.checkPushSubscription(app);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return FcmHandler.getToken(app) == null;
        });
        List<BackendServer.Recorded> subscribed = server.requests("/frontier-api/pushes/firebase/subscribe");
        assertEquals(1, subscribed.size());
        JSONObject body = new JSONObject(subscribed.get(0).body);
        assertEquals("token-1", body.getString("userId"));
        assertEquals("gms", body.getString("provider"));

        // a new token within the hour is held back by the rate limit
        new PreferencesHolder(app).putLong("FcmHandler_subscribeLimitPeriod", 3600000L);
        FcmHandler.onTokenReceived(app, "token-2", null, listener);
        assertNull(FcmHandler.getToken(app));
        assertEquals(1, outcomes.size());
    }

    @Test
    public void aPushIsStoredAndItsLibraryDataRunsThroughTheWorkerUnlessACallWasJustIntercepted() throws Exception {
        BaseApplication application = InjectingRef.getApplicationInstance(app);
        String push = new JSONObject().put("dma_library_data", new JSONObject()
                .put("action", "forceUpdateProfiles").put("profiles", new JSONArray().put("acme-telecom")).put("full", true)).toString();

        FcmHandler.onNewMessageReceived(app, push);

        assertEquals(push, PreferenceManager.getDefaultSharedPreferences(app).getString("dma_latest_push_payload", null));
        CompanyProfileManager profiles = application.get(CompanyProfileManager.class);
        await(() -> profiles.findProfile("acme-telecom") != null);
        assertTrue(server.requests("/phone.address3").get(0).query.contains("full=true"));

        FcmHandler.onNewMessageReceived(app, new JSONObject().put("dma_library_data", new JSONObject().put("action", "userDataSendUpdateAction")).toString());
        await(() -> server.requests("/phone.userdata").size() == 1);

        // right after an interception pushes are dropped unread
        IntercommunicationHelper.sendCallInterceptionEvent(application, "+5521990000001");
        String ignored = new JSONObject().put("dma_library_data", new JSONObject().put("action", "wellKnownSendUpdateAction")).toString();
        FcmHandler.onNewMessageReceived(app, ignored);
        assertNotEquals(ignored, PreferenceManager.getDefaultSharedPreferences(app).getString("dma_latest_push_payload", null));
    }
}
