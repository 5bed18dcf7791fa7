package org.fenberex.dialmyapp.receivers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.ITypedCallback;

@RunWith(RobolectricTestRunner.class)
public class WifiScanReceiverTest {

    @After
    public void tearDown() {
        BaseApplication.removeLogsCallback();
    }

    private static ScanResult result(String ssid, String bssid, String capabilities, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    @Test
    public void theSystemsScanResultsAreLoggedOneALine() {
        Application app = SdkTestSupport.setUp();
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                result("oi-fibra", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -55, 5180),
                result(null, null, null, -90, 2412)));
        final List<String> log = new CopyOnWriteArrayList<>();
        BaseApplication.setLogsCallback(new ITypedCallback<String>() {
            @Override
            public void onSucceed(String line) {
                log.add(line);
            }
        });

        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(log.toString(), log.stream().anyMatch(l -> l.endsWith(
                "SSID: oi-fibra, BSSID: 00:11:22:33:44:55, capabilities: [WPA2-PSK-CCMP][ESS], level: -55, frequency: 5180")));
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.endsWith(
                "SSID: <none>, BSSID: <none>, capabilities: <none>, level: -90, frequency: 2412")));
    }
}
