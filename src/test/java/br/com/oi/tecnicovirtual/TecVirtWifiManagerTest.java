package br.com.oi.tecnicovirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TecVirtWifiManagerTest {

    /** Calls the plugin the way Capacitor's JS does and returns the "data" of the answer. */
    static JSONObject call(MainActivity activity, String method) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        MessageHandler handler = (MessageHandler) shadow.getJavascriptInterface("androidBridge");
        String callbackId = "cb-" + method;
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"TecVirtWifiManager\","
                + "\"methodName\":\"" + method + "\",\"options\":{}}");
        long deadline = System.currentTimeMillis() + 30_000;
        String prefix = "window.Capacitor.fromNative(";
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadow.getLastEvaluatedJavascript();
            if (js != null && js.contains(callbackId)) {
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                assertTrue(answer.toString(), answer.getBoolean("success"));
                return answer.getJSONObject("data");
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer to " + method);
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void answersThePageFromWifiAndLocationState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setIs5GHzBandSupported(true);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Home".getBytes()).build());
        ScanResult result = new ScanResult();
        result.SSID = "Office";
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(call(activity, "isGpsPermissionAccepted").getBoolean("permission"));
        JSONObject gps = call(activity, "isGpsEnable");
        assertTrue(gps.getBoolean("gps"));
        assertEquals(false, gps.getBoolean("network"));
        assertTrue(call(activity, "isWifiEnabled").getBoolean("enabled"));
        assertTrue(call(activity, "is5GHzBandSupported").getBoolean("5ghzSupported"));
        JSONObject info = call(activity, "getWifiInfo");
        assertEquals("Home", info.getString("ssid"));
        assertEquals(result + "&&", info.getString("scanList"));
    }
}
