/*
 * Exposes Wi-Fi and location state to the web layer as a Capacitor plugin, registered by
 * MainActivity. Each plugin method answers its PluginCall with a JSObject: location permission,
 * provider status, current connection details with a scan list, Wi-Fi enabled state, and 5 GHz
 * support. The three Wi-Fi methods reject the call with the exception's message on failure, while
 * the two location methods have no reject path. getSSID and getMac are helpers used by
 * getWifiInfo.
 */
package br.com.oi.tecnicovirtual;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

@NativePlugin
public class TecVirtWifiManager extends Plugin {

    @PluginMethod
    public void isGpsPermissionAccepted(PluginCall call) {
        JSObject ret = new JSObject();

        // A granted check reports true. Below API 23, permissions are granted at install time, so
        // a failed check there still reports true.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            call.success(ret.put("permission", true));
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                call.success(ret.put("permission", true));
            } else {
                call.success(ret.put("permission", false));
            }
        }
    }

    @PluginMethod
    public void isGpsEnable(PluginCall call) {
        JSObject ret = new JSObject();
        // Each provider check has its own try block, so a failure on one leaves only that flag
        // false and still reports the other. If the service is missing, both calls fail and both
        // flags stay false.
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        ret.put("gps", gps_enabled);
        ret.put("network", network_enabled);

        call.success(ret);
    }

    @PluginMethod
    public void getWifiInfo(PluginCall call) {
        try {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            StringBuilder sb = new StringBuilder();

            // Each scan result is added as its toString form followed by "&&", so the string ends
            // with the separator. Two networks give "A&&B&&", and no networks give an empty
            // string.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (int i = 0; i < scanResults.size(); i++) {
                sb.append((scanResults.get(i).toString()));
                sb.append("&&");
            }

            JSObject ret = new JSObject();
            // The raw WifiInfo is sent under originalObject, alongside the fields pulled from it
            // below.
            ret.put("originalObject", info);
            ret.put("ssid", getSSID(info.getSSID()));
            ret.put("bssid", info.getBSSID());
            ret.put("macAddress", getMac(info));
            ret.put("linkSpeed", info.getLinkSpeed());
            ret.put("wifiIntensity", info.getRssi());
            ret.put("wifiFrequency", info.getFrequency());
            ret.put("scanList", sb.toString());
            call.success(ret);

        } catch (Exception e) {
            call.reject(e.getLocalizedMessage(), e);
        }
    }

    @PluginMethod
    public void isWifiEnabled(PluginCall call) {
        try {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Boolean enabled = wifiManager.isWifiEnabled();

            JSObject ret = new JSObject();
            ret.put("enabled", enabled);
            call.success(ret);

        } catch (Exception e) {
            call.reject(e.getLocalizedMessage(), e);
        }
    }

    @PluginMethod
    public void is5GHzBandSupported(PluginCall call) {
        try {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Boolean enabled = wifiManager.is5GHzBandSupported();

            JSObject ret = new JSObject();
            ret.put("5ghzSupported", enabled);
            call.success(ret);

        } catch (Exception e) {
            call.reject(e.getLocalizedMessage(), e);
        }
    }

    public String getSSID(String ssid) {

        // Android wraps SSIDs that decode as UTF-8 in double quotes. Every quote is removed, so
        // "\"home\"" becomes home, and a null or empty SSID becomes an empty string.
        if (ssid == null || ssid.isEmpty()) {
            return "";
        }

        return ssid.replace("\"", "");
    }

    public String getMac(WifiInfo info) {

        String macAddress = "";

        // From API 23, WifiInfo.getMacAddress does not return the real address, so the hardware
        // address of the wlan0 interface is read instead.
        if (Build.VERSION.SDK_INT >= 23) {
            // Exceptions are swallowed, and the result is then whatever was already formatted.
            // When no wlan0 interface exists, the result stays an empty string.
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (!nif.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }

                    // If wlan0 exposes no hardware address, the method returns an empty string at
                    // once.
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two lowercase hex digits and a colon. Negative bytes
                        // still give two digits, so -1 gives ff. The trailing colon is removed
                        // below, giving six bytes as aa:bb:cc:dd:ee:ff.
                        mac.append(String.format("%02x", b) + ":");
                    }

                    if (mac.length() > 0) {
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    macAddress = mac.toString();
                }
            } catch (Exception ex) {
            }
        } else {
            macAddress = info.getMacAddress();
        }

        return macAddress;
    }

}
