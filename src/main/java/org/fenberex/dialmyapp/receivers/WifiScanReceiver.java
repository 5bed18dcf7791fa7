/*
 * Logs every Wi-Fi access point from the latest scan, one readable line each, whenever this
 * receiver gets its broadcast.
 */
package org.fenberex.dialmyapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;

public class WifiScanReceiver extends BroadcastReceiver
{

    public String describeScanResult(final ScanResult sr)
    {
        return new StringBuilder().append("SSID: ")
                .append(null == sr.SSID ? "<none>" : sr.SSID)
                .append(", BSSID: ")
                .append(null == sr.BSSID ? "<none>" : sr.BSSID)
                .append(", capabilities: ")
                .append(null == sr.capabilities ? "<none>" : sr.capabilities)
                .append(", level: ").append(sr.level)
                .append(", frequency: ").append(sr.frequency).toString();
    }

    @Override
    public void onReceive(final Context c, final Intent i)
    {
        // The Wi-Fi manager comes from the application instance found through the context, not
        // straight from the system service.
        final WifiManager wm = InjectingRef.getApplicationInstance(c)
                .getWifiManager();

        // Reads the results the manager currently holds, so an empty list logs nothing.
        for (ScanResult sr : wm.getScanResults())
            BaseApplication.i(describeScanResult(sr));
    }
}
