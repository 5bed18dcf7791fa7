package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.telephony.TelephonyManager;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.PositionManager;
import org.fenberex.obfuscated.ContactInfo;
import org.fenberex.obfuscated.DeviceInfo;
import org.fenberex.obfuscated.HttpResult;
import org.fenberex.obfuscated.PhoneEntry;

/**
 * The user's data (device key, package, device, SIM, the owner's numbers and e-mails, the position
 * where allowed) sent to the backend. Woken by its periodic job (at most once per minimal period);
 * reports only when an update was asked for: updateUserData at once, collectUserData/refresh when
 * the data differs from what was sent last.
 */
public class UserDataManager extends ValueReportingSubsystem {
    public static Long DEFAULT_UPDATE_PERIOD = ValueReportingSubsystem.defaultUpdatePeriod;

    public UserDataManager(Context context) {
        super(context, "UserDataManager", "/phone.userdata");
    }

    /**
     * Sends the user data now.
     */
    public void updateUserData() {
        sendUpdate(true);
    }

    /**
     * Sends the user data when forced or when it differs from the data sent last.
     */
    public void collectUserData(boolean force) {
        if (force || !String.valueOf(wantToSendData()).equals(preferences.getString(savedDataKey, ""))) {
            sendUpdate(true);
        }
    }

    public void refresh(boolean force) {
        collectUserData(force);
    }

    /**
     * The periodic job; its reports are rate-limited by the minimal update period.
     */
    @Override
    public void handleIntent(Intent intent) {
        if (isUpdatePeriodPassed()) {
            super.handleIntent(intent);
        }
    }

    @Override
    public Long getDefaultUpdateInterval() {
        return DEFAULT_UPDATE_PERIOD;
    }

    @Override
    public Object wantToSend() {
        if (!reportPending.get())
            return null;
        return wantToSendData();
    }

    public JSONObject wantToSendData() {
        try {
            JSONObject data = new JSONObject()
                    .put("device", application.getDmaDeviceId())
                    .put("package", BaseApplication.getPackageForNetwork(application))
                    .put("locale", Locale.getDefault().toString())
                    .put("deviceInfo", DeviceInfo.INSTANCE.toJson(application));
            TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                data.put("sim", new JSONObject()
                        .put("operator", tm.getSimOperator())
                        .put("operatorName", tm.getSimOperatorName())
                        .put("country", tm.getSimCountryIso())
                        .put("networkOperator", tm.getNetworkOperator())
                        .put("networkCountry", tm.getNetworkCountryIso()));
            }
            ContactInfo owner = new ContactInfo(application.get(PhoneManager.class));
            if (application.getConfiguration().shouldFilterUserPhoneNumber()) {
                // only the owner numbers that match a wildcard from the server's configuration
                Set<String> wildcards = preferences.getStringSet("OWNER_WILDCARD_FROM_SERVER");
                for (Iterator<PhoneEntry> it = owner.phones.iterator(); it.hasNext(); ) {
                    if (!matchesAny(it.next().getPhone(), wildcards))
                        it.remove();
                }
            }
            data.put("owner", owner.toJson(true, application));
            Location location = application.get(PositionManager.class).getLastLocation();
            if (location != null) {
                data.put("position", new JSONObject()
                        .put("lat", location.getLatitude())
                        .put("lon", location.getLongitude())
                        .put("accuracy", location.getAccuracy())
                        .put("time", location.getTime()));
            }
            return data;
        } catch (JSONException e) {
            return null;
        }
    }

    static boolean matchesAny(String phone, Set<String> wildcards) {
        for (String wildcard : wildcards) {
            if (phone != null && phone.matches(wildcard))
                return true;
        }
        return false;
    }

    /**
     * Posts the data; on an answer the sent data is kept (collectUserData compares with it) and the
     * pending report cleared.
     */
    @Override
    public boolean doSend(Object data) {
        HttpResult result = post(data);
        if (result == null || result.getBody() == null)
            return false;
        reportPending.set(false);
        saveDataAndReschedule(data.toString(), System.currentTimeMillis());
        return true;
    }
}
