package org.fenberex.dialmyapp.webview;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.PluginEntry;
import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.activities.AskPermissionActivity;
import org.fenberex.dialmyapp.activities.MapsActivity;
import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.activities.ScailexActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.obfuscated.EditAddressFragment;
import org.fenberex.obfuscated.NoLocationAccessDialog;
import org.fenberex.obfuscated.SharedProperties;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;

/**
 * The SDK's web screens, each started by the intent the program sends (mostly a page's UiPlugin
 * action), pages served by the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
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

    private <T extends WebViewActivity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
    }

    private static String loaded(WebViewActivity screen) {
        return shadowOf((WebView) screen.webView.getView()).getLastLoadedUrl();
    }

    private String page(String path) {
        return server.url("https", path);
    }

    /** A page on the API host, inside a plain web screen. */
    private Page pageIn(WebViewActivity screen) throws Exception {
        return new Page(screen, page("/"));
    }

    private Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void webViewActivityRunsTheConfiguredPluginsLoadsItsPageAndSharesItsProperties() throws Exception {
        String url = page("/assets/lucy/standard.html?profile=acme-telecom");
        WebViewActivity screen = open(WebViewActivity.class, new Intent().putExtra("url", url).putExtra("push_data", "{\"campaign\":\"c1\"}"));

        assertEquals(url, loaded(screen));
        List<String> services = new ArrayList<>();
        for (PluginEntry entry : screen.webView.getPluginManager().getPluginEntries())
            services.add(entry.service);
        assertTrue(services.toString(), services.containsAll(java.util.Arrays.asList("UiPlugin", "PhonePlugin", "ProfilePlugin",
                "VerificationSmsPlugin", "HttpPlugin", "Capture", "PhoneCallTrap")));

        SharedProperties connector = (SharedProperties) shadowOf((WebView) screen.webView.getView()).getJavascriptInterface("__LucyConnector__");
        JSONObject props = new JSONObject(connector.getSharedProps());
        assertEquals(Locale.getDefault().getLanguage(), props.getString("lang"));
        assertTrue(props.getBoolean("hasGA"));
        assertEquals("c1", props.getJSONObject("userData").getString("campaign"));
        assertEquals(app.getPackageName(), props.getJSONObject("userData").getString("package"));
        // the page on the API host may use the Cordova bridge
        assertNotNull(pageIn(screen));
    }

    @Test
    public void pagesOfOtherHostsAreNotLoaded() {
        WebViewActivity screen = open(WebViewActivity.class, new Intent().putExtra("url", "https://elsewhere.example/assets/x.html"));
        assertNull(loaded(screen));
        // the SDK's own host only as a user-info part in front of another host
        screen = open(WebViewActivity.class, new Intent().putExtra("url", "https://www.dialmyapp.com:443@elsewhere.example/assets/x.html"));
        assertNull(loaded(screen));
        String own = "https://www.dialmyapp.com:443/assets/x.html";
        assertEquals(own, loaded(open(WebViewActivity.class, new Intent().putExtra("url", own))));
    }

    @Test
    public void scailexScreenLoadsThePartnerPageItsHookChose() {
        ScailexActivity screen = open(ScailexActivity.class, new Intent());
        assertEquals("https://" + server.host() + "/assets/wellknown/scailex/main.html", loaded(screen));
    }

    @Test
    public void openLinkShowsTheLinkInANotificationScreenThatClearsTheNotification() throws Exception {
        Page page = pageIn(open(WebViewActivity.class, new Intent().putExtra("url", page("/assets/lucy/standard.html"))));
        String link = page("/assets/news.html");
        assertTrue(page.call("UiPlugin", "openLink", link, false, "acme-telecom", true, false).ok);

        Intent intent = nextStarted();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("acme-telecom", intent.getStringExtra("title"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification.Builder(app, "any").setSmallIcon(R.drawable.dma_transparent_icon).build());

        NotificationActivity screen = open(NotificationActivity.class, intent);
        assertEquals(link, loaded(screen));
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void openWebViewShowsThePlainWebViewUntilItIsClosed() throws Exception {
        Page page = pageIn(open(WebViewActivity.class, new Intent().putExtra("url", page("/assets/lucy/standard.html"))));
        String url = "https://elsewhere.example/terms.html";
        assertTrue(page.call("UiPlugin", "openWebView", url).ok);

        Intent intent = nextStarted();
        SimpleWebViewActivity screen = Robolectric.buildActivity(SimpleWebViewActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(screen.webView).getLastLoadedUrl());
        screen.closeButton.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openChatAndOpenProfileShowTheProfilesPages() throws Exception {
        Page page = pageIn(open(WebViewActivity.class, new Intent().putExtra("url", page("/assets/lucy/standard.html"))));

        assertTrue(page.call("UiPlugin", "openChat", "acme-telecom").ok);
        Intent chat = nextStarted();
        assertEquals(ViewChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(page("/assets/lucy/chat.html?profile=acme-telecom#/messages"), loaded(open(ViewChatActivity.class, chat)));

        assertTrue(page.call("UiPlugin", "openProfile", "acme-telecom", false, false, 0, "").ok);
        Intent profile = nextStarted();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        String url = profile.getStringExtra("url");
        assertTrue(url, url.startsWith(page("/assets/lucy/standard.html?profile=acme-telecom")));
        assertEquals(url, loaded(open(ViewProfileActivity.class, profile)));
    }

    @Test
    public void profileDeepLinkLoadsTheProfilesPageAndOtherLinksGoToTheBrowser() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page("/assets/lucy/standard.html?profile=acme-telecom")));
        final ViewProfileActivity screen = open(ViewProfileActivity.class, link);
        await(() -> loaded(screen) != null);
        assertEquals(page("/assets/lucy/standard.html?profile=acme-telecom"), loaded(screen));

        Uri other = Uri.parse("https://elsewhere.example/promo");
        ViewProfileActivity forwarding = open(ViewProfileActivity.class, new Intent(Intent.ACTION_VIEW, other));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(other, browser.getData());
        assertTrue(forwarding.isFinishing());
    }

    @Test
    public void askPermissionRequestsPhoneStateShowsTheHuaweiHintAndClosesOnTheAnswer() {
        ShadowBuild.setManufacturer("HUAWEI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));

        AskPermissionActivity screen = Robolectric.buildActivity(AskPermissionActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.huawei_dialog_title), shadowOf(hint).getTitle().toString());

        screen.onRequestPermissionsResult(128, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
    }

    @Test
    public void askPermissionClosesAtOnceWhenNothingIsToAsk() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AskPermissionActivity screen = Robolectric.buildActivity(AskPermissionActivity.class).setup().get();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showAppAboutShowsTheAboutDialogWithTheVersion() throws Exception {
        WebViewActivity screen = open(WebViewActivity.class, new Intent().putExtra("url", page("/assets/lucy/standard.html")));
        assertTrue(pageIn(screen).call("UiPlugin", "showAppAbout", "About", null).ok);

        android.app.Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().contains(version));
    }

    @Test
    public void startActivityOfTheMapPickerAnswersThePageWithTheChosenPlace() throws Exception {
        Page page = pageIn(open(WebViewActivity.class, new Intent().putExtra("url", page("/assets/lucy/standard.html"))));
        String callback = page.exec("UiPlugin", "startActivity", new JSONObject().put("class", MapsActivity.class.getName()));
        Intent intent = nextStarted();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-22.97);
        here.setLongitude(-43.18);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare("Rua Alfa");
        address.setSubThoroughfare("10");
        address.setLocality("Rio");

        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, intent).create();
        final MapsActivity maps = controller.get();
        shadowOf(maps.geocoder).setFromLocation(Collections.singletonList(address));
        controller.start().resume().visible();
        await(() -> maps.getSupportFragmentManager().findFragmentById(R.id.maps_container) != null);
        EditAddressFragment edit = (EditAddressFragment) maps.getSupportFragmentManager().findFragmentById(R.id.maps_container);
        assertEquals("Rua Alfa, Rio", edit.addressEdit.getText().toString());
        edit.numberEdit.setText("12");
        edit.sendButton.performClick();

        JSONObject place = new JSONObject(page.await(callback, 1).payload);
        assertEquals("Rua Alfa, Rio", place.getString("address"));
        assertEquals("12", place.getString("number"));
        assertEquals(-22.97, place.getDouble("latitude"), 1e-9);
        assertTrue(maps.isFinishing());
    }

    @Test
    public void mapPickerAsksToTurnLocationOnAndTheUnansweredPageGetsAnError() throws Exception {
        Page page = pageIn(open(WebViewActivity.class, new Intent().putExtra("url", page("/assets/lucy/standard.html"))));
        String callback = page.exec("UiPlugin", "startActivity", new JSONObject().put("class", MapsActivity.class.getName()));
        Intent intent = nextStarted();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        NoLocationAccessDialog dialog = (NoLocationAccessDialog) controller.get().getSupportFragmentManager().findFragmentByTag(MapsActivity.DIALOG_TAG);
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.fragment_dialog_no_location_access_enable).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        controller.get().finish();
        controller.pause().stop().destroy();
        assertFalse(page.await(callback, 1).ok);
    }

    @Test
    public void mapPickerStyledByThePageKeepsTheDefaultsOfWhatItLeavesOut() throws Exception {
        Page page = pageIn(open(WebViewActivity.class, new Intent().putExtra("url", page("/assets/lucy/standard.html"))));
        page.exec("UiPlugin", "startActivity", new JSONObject().put("class", MapsActivity.class.getName())
                .put("extras", new JSONObject().put("map-edit-street-text", "Rua").put("map-popup-title-size", 20)));
        Intent intent = nextStarted();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MapsActivity off = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        assertNotNull(off.getSupportFragmentManager().findFragmentByTag(MapsActivity.DIALOG_TAG).getView());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        final MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        await(() -> maps.getSupportFragmentManager().findFragmentById(R.id.maps_container) != null);
        EditAddressFragment edit = (EditAddressFragment) maps.getSupportFragmentManager().findFragmentById(R.id.maps_container);
        assertEquals("Rua", ((TextView) edit.getView().findViewById(R.id.fragment_edit_address_textview_street)).getText().toString());
        assertEquals(0xff000000, edit.addressEdit.getCurrentTextColor());
    }
}
