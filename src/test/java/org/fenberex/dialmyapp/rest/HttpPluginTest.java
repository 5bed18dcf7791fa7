package org.fenberex.dialmyapp.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.InjectingRef;

import stubs.backend.BackendServer;

/** HttpPlugin's actions as a page calls them: cordova.exec -> Cordova's PluginManager -> the plugin. */
@RunWith(RobolectricTestRunner.class)
public class HttpPluginTest {
    private BackendServer server;
    private PluginManager plugins;
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        Application app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        RestClientConfiguration.setGAServerHost(server.host(), app);
        InjectingRef.getApplicationInstance(app);

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        AppCompatActivity activity = controller.setup().get();
        // the web view's side of the bridge: where results for the page go
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CordovaWebView.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContext": return activity;
                        case "getPreferences": return new CordovaPreferences();
                        case "getPluginManager": return plugins;
                        case "sendPluginResult": results.put((String) args[1], (PluginResult) args[0]); return null;
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        plugins = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                Collections.singletonList(new PluginEntry("HttpPlugin", HttpPlugin.class.getName(), false)));
    }

    @After
    public void tearDown() {
        plugins.onStop();
        server.close();
    }

    private PluginResult exec(String action, String args) throws InterruptedException {
        String id = "HttpPlugin" + results.size() + action;
        plugins.exec("HttpPlugin", action, id, args);
        long deadline = System.currentTimeMillis() + 20000;
        while (!results.containsKey(id)) {
            assertTrue("no answer to " + action, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return results.get(id);
    }

    @Test
    public void pageActionsReachTheServerAndAnswerThePage() throws Exception {
        PluginResult posted = exec("post", "[\"" + server.url("https", "/profile/prefs") + "\", {\"lang\":\"pt\"}, {\"X-Page\":\"lucy\"}]");
        assertEquals(PluginResult.Status.OK.ordinal(), posted.getStatus());
        assertEquals("SUCCESS", new JSONObject(posted.getMessage()).getString("status"));
        assertEquals("{\"lang\":\"pt\"}", server.posted("/profile/prefs").get(0));
        BackendServer.Recorded request = server.requests("/profile/prefs").get(0);
        assertEquals("lucy", request.header("X-Page"));
        assertTrue(request.header("User-Agent").contains("dmaPackage br.com.oi.tecnicovirtual"));
        // a post that cannot be sent answers the page with an error
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("post", "[\"https://127.0.0.1:1/profile/prefs\", {\"lang\":\"pt\"}]").getStatus());

        PluginResult ga = exec("ga", "[\"send\", \"event\", \"page\", \"open\", \"acme\", \"\", \"\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), ga.getStatus());
        assertTrue(new JSONObject(ga.getMessage()).getString("data").contains("ea=open"));
        assertEquals(1, server.hits().size());
        assertTrue(server.hits().get(0).contains("ec=page"));

        PluginResult asset = exec("get", "[\"capacitor.config.json\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), asset.getStatus());
        assertNotNull(new JSONObject(asset.getStrMessage()));
    }

    @Test
    public void pageGetsItsEncryptedTextBackOnlyWithItsKey() throws Exception {
        String payload = exec("encryption", "[\"page-key\", \"olá, página\"]").getStrMessage();
        assertEquals("olá, página", exec("encryption2", "[\"" + payload + "\", \"page-key\"]").getStrMessage());
        PluginResult wrongKey = exec("encryption2", "[\"" + payload + "\", \"other-key\"]");
        assertEquals(new PluginResult(PluginResult.Status.OK).getMessage(), wrongKey.getMessage());   // success() with nothing
    }
}
