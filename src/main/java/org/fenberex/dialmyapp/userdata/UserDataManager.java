package org.fenberex.dialmyapp.userdata;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.HttpResult;

/**
 * The user's data (device key, package) sent to the backend. Woken by its periodic job; reports only when an update was asked for.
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

    @Override
    public Long getDefaultUpdateInterval() {
        return DEFAULT_UPDATE_PERIOD;
    }

    @Override
    public Object wantToSend() {
        if (!reportPending.get())
            return null;
        try {
            return new JSONObject()
                    .put("device", application.getDmaDeviceId())
                    .put("package", BaseApplication.getPackageForNetwork(application));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Posts the data; on an answer the answer is kept and the pending report cleared.
     */
    @Override
    public boolean doSend(Object data) {
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        request.setTag(data.toString());
        request.setAllowCache(Boolean.TRUE);
        HttpResult result = netConnection.executeTask(request);
        if (result == null || result.getBody() == null)
            return false;
        reportPending.set(false);
        saveDataAndReschedule(String.valueOf(result.getBody()), System.currentTimeMillis());
        return true;
    }
}
