package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.orhanobut.hawk.Hawk;

import java.util.Collections;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/**
 * Every plugin action as a page on the API host calls it through the Cordova bridge, with the
 * answer the page gets.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    private Application app;
    private BackendServer server;
    private WebViewActivity screen;
    private Page page;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        RestClientConfiguration.setStorageServerHost(server.host(), app);
        String url = server.url("https", "/assets/lucy/standard.html?profile=acme-telecom");
        screen = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("url", url)).setup().get();
        page = new Page(screen, server.url("https", "/"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void uiPluginActions() throws Exception {
        assertTrue(page.call("UiPlugin", "makeToast", "Saved", true).ok);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        assertTrue(page.call("UiPlugin", "setWindowTitle", "Acme").ok);
        assertEquals("Acme", screen.getTitle().toString());

        assertEquals(app.getPackageName(), new JSONObject(page.call("UiPlugin", "getPackageName").payload).getString("packageName"));
        assertEquals("true", page.call("UiPlugin", "checkPackageInstalled", new JSONObject().put("package", app.getPackageName())).payload);
        assertEquals("false", page.call("UiPlugin", "checkPackageInstalled", new JSONObject().put("package", "com.absent.app")).payload);

        Hawk.init(app).build();
        Hawk.put("user", Collections.singletonMap("plan", "fibra"));
        assertEquals("fibra", new JSONObject(page.call("UiPlugin", "getHawkPreference", "user").payload).getString("plan"));

        // answered once the page is ready, and the progress bar goes
        assertTrue(page.call("UiPlugin", "deviceReady").ok);
        assertEquals(View.GONE, screen.findViewById(R.id.progress1).getVisibility());
        assertTrue(page.call("UiPlugin", "debugEvent", "page-shown").ok);

        byte[] png = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);
        server.handle("/assets/logo/acme-telecom.png", ex -> ex.send(200, "image/png", png));
        assertTrue(page.call("UiPlugin", "setWindowIcon", server.url("https", "/assets/logo/acme-telecom.png")).ok);

        Page.Reply unknown = page.call("UiPlugin", "noSuchAction");
        assertFalse(unknown.ok);

        JSONObject share = new JSONObject().put("action", Intent.ACTION_SEND).put("type", "text/plain")
                .put("extras", new JSONObject().put(Intent.EXTRA_TEXT, "Acme: 0800"));
        assertTrue(page.call("UiPlugin", "startActivity", share).ok);
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Acme: 0800", shared.getStringExtra(Intent.EXTRA_TEXT));

    }

    @Test
    public void phonePluginActions() throws Exception {
        String subscription = page.exec("PhonePlugin", "subscribe");
        Page.Reply first = page.await(subscription, 1);
        assertTrue(first.keep);
        JSONObject event = new JSONObject(first.payload);
        assertTrue(event.has("state"));
        assertTrue(event.getJSONObject("info").has("network"));

        JSONObject info = new JSONObject(page.call("PhonePlugin", "getPhoneInfo").payload);
        assertTrue(info.has("device") && info.has("network") && info.has("sim") && info.has("me"));

        assertEquals("false", page.call("PhonePlugin", "hasPermission", Manifest.permission.CALL_PHONE).payload);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals("true", page.call("PhonePlugin", "hasPermission", Manifest.permission.CALL_PHONE).payload);

        shadowOf(app.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);
        assertEquals("true", page.call("PhonePlugin", "isInRoaming").payload);

        String permissions = page.exec("PhonePlugin", "getPermissions", new JSONArray().put(Manifest.permission.READ_CALL_LOG));
        screen.onRequestPermissionsResult(1121, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("OK", page.await(permissions, 1).payload);

        assertTrue(page.call("PhonePlugin", "stopSound").ok);
        assertTrue(page.call("PhonePlugin", "endCall").ok);
        assertTrue(page.call("PhonePlugin", "answerCall").ok);
        assertTrue(page.call("PhonePlugin", "updateEmergencyPhones").ok);
        assertTrue(page.call("PhonePlugin", "getAuthToken").ok);
        assertTrue(page.call("PhonePlugin", "deletePhoneNumber").ok);
        assertTrue(page.call("PhonePlugin", "getAuthTokenExpiration").ok);
        assertEquals("true", page.call("PhonePlugin", "isAuthTokenExpired").payload);
        assertEquals("{}", page.call("PhonePlugin", "getMultipleSIMActive").payload);
        String toPage = new Interceptor(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("https", "/assets/lucy/standard.html"))), "Acme").toString();
        assertTrue(page.call("PhonePlugin", "setCustomInterceptors", new JSONArray().put(new JSONObject().put("phoneNumber", "+552133334444").put("intent", toPage))).ok);
        assertEquals("false", page.call("PhonePlugin", "isMultipleSIMActive").payload);
        assertFalse(page.call("PhonePlugin", "externalEncryptPhoneNumber").ok);
        assertTrue(page.call("PhonePlugin", "getLocation").ok);
    }

    @Test
    public void aSoundThatCannotBeLoadedDoesNotBlockTheNextOne() throws Exception {
        PhonePlugin plugin = (PhonePlugin) screen.webView.getPluginManager().getPlugin("PhonePlugin");
        String missing = server.url("https", "/assets/sounds/missing.mp3");
        assertTrue(page.call("PhonePlugin", "playSound", missing, false, false).ok);
        long deadline = System.currentTimeMillis() + 30_000;
        while (PhonePlugin.loadingSound && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        Object firstPlayer = plugin.mediaPlayer;

        assertTrue(page.call("PhonePlugin", "playSound", missing, false, false).ok);
        assertNotSame(firstPlayer, plugin.mediaPlayer);
    }

    @Test
    public void aSoundAtTheEarStaysThereAndStopSoundGivesTheAudioBack() throws Exception {
        server.handle("/assets/sounds/tone.mp3", ex -> ex.send(200, "audio/mpeg", new byte[]{1, 2, 3}));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        AudioManager audio = app.getSystemService(AudioManager.class);

        assertTrue(page.call("PhonePlugin", "playSound", server.url("https", "/assets/sounds/tone.mp3"), true, false).ok);
        SdkTestSupport.await(() -> !PhonePlugin.loadingSound);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // held to the ear: each near reading keeps the earpiece
        for (int i = 0; i < 2; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        assertFalse(audio.isSpeakerphoneOn());

        assertTrue(page.call("PhonePlugin", "stopSound").ok);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void profilePluginActions() throws Exception {
        String subscription = page.exec("ProfilePlugin", "subscribe", "");
        JSONObject subscribed = new JSONObject(page.await(subscription, 1).payload);
        assertEquals("onsubscribed", subscribed.getString("event"));
        assertNotNull(subscribed.getJSONObject("user"));
        assertNotNull(subscribed.getJSONArray("profiles"));
        // the directory the SDK's start loads: each profile with the search title of its JSON
        SdkTestSupport.runDelayedStart();
        JSONObject updated = new JSONObject(page.await(subscription, 2).payload);
        assertEquals("profilesupdated", updated.getString("event"));
        assertTrue(updated.getJSONArray("profiles").toString().contains("\"search-title\":\"Acme Telecom\""));

        assertTrue(page.call("ProfilePlugin", "setPrefs", "acme-telecom", new JSONObject().put("notify", true)).ok);
        assertTrue(new JSONObject(page.call("ProfilePlugin", "getPrefs", "acme-telecom").payload).getBoolean("notify"));

        // numbers from the page arrive as Integer or Double whatever type they are stored as
        assertTrue(page.call("ProfilePlugin", "setPrefsInFile", "page", "count", 5, "Long").ok);
        assertTrue(page.call("ProfilePlugin", "setPrefsInFile", "page", "ratio", 1.5, "Float").ok);
        assertTrue(page.call("ProfilePlugin", "setPrefsInFile", "page", "level", 3, "Int").ok);
        assertEquals("5", page.call("ProfilePlugin", "getPrefsInFile", "page", "count", "Long").payload);
        assertEquals("1.5", page.call("ProfilePlugin", "getPrefsInFile", "page", "ratio", "Float").payload);
        assertEquals("3", page.call("ProfilePlugin", "getPrefsInFile", "page", "level", "Int").payload);

        assertEquals("true", page.call("ProfilePlugin", "hasAndroidPermissionInterception").payload);
        assertTrue(page.call("ProfilePlugin", "clearOutgoingCallCounters").ok);
        assertEquals("", page.call("ProfilePlugin", "getMiTelcelId").payload);

        assertTrue(page.call("ProfilePlugin", "setDMASendPrivateInfo").ok);
        assertTrue(RequestSendPrivateInfoHelper.isSendPrivateInfoApproved(app));
        for (String action : new String[]{"postChat", "removeMessage", "readUnreadMessage", "removeAllMessages", "readAll", "onSkipClick"})
            assertTrue(action, page.call("ProfilePlugin", action, "acme-telecom", 1, true).ok);

        assertEquals("false", page.call("ProfilePlugin", "needToRequestAutoStart").payload);
        assertEquals("false", page.call("ProfilePlugin", "needToRequestXiaomiPermission").payload);
        assertTrue(page.call("ProfilePlugin", "getIccId").ok);

        // overlay permission: asked through the system screen, answered when the user comes back
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("true", page.call("ProfilePlugin", "needToAskOverlayPermission").payload);
        assertEquals("false", page.call("ProfilePlugin", "checkIfOverlayPermissionGranted").payload);
        String ask = page.exec("ProfilePlugin", "askOverlayPermission");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        screen.onActivityResult(456, android.app.Activity.RESULT_OK, null);
        assertEquals("ok", page.await(ask, 1).payload);

        // interception permissions: answered once the user has answered, or at once when none is missing
        String request = page.exec("ProfilePlugin", "requestInterceptionPermissions");
        screen.onRequestPermissionsResult(123, new String[0], new int[0]);
        assertEquals("ok", page.await(request, 1).payload);
        shadowOf(app).grantPermissions(PermissionUtils.permissionsFromManifest(app).toArray(new String[0]));
        assertEquals("ok", page.call("ProfilePlugin", "requestInterceptionPermissions").payload);
    }

    @Test
    public void phoneCallTrapReportsEveryCallState() throws Exception {
        String trap = page.exec("PhoneCallTrap", "onCall");
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+5521990000001");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+5521990000001");
        Page.Reply ringing = page.await(trap, 1);
        assertEquals("RINGING", ringing.payload);
        assertTrue(ringing.keep);
        assertEquals("OFFHOOK", page.await(trap, 2).payload);
    }
}
