/*
 * Reports the device's push registration id to the server and routes incoming push messages to the
 * app's subsystems. doSend posts the id with the device id as a "register" action through the
 * blocking network call, and records the id and attempt time only when the response carries data.
 * dispatchMessage looks up a subsystem by the message's "service" name and hands the message over
 * on the subsystem's executor. forceReportLater clears the stored registration and then schedules
 * a report after the given number of seconds.
 */
package org.fenberex.dialmyapp.messages;

import android.content.Context;
import android.content.Intent;

import sdk.core.internal.http.parser.StringResponseParser;
import sdk.core.internal.request.RequestData;
import sdk.core.internal.request.RequestMethod;
import sdk.core.internal.request.ResponseData;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.util.AppUtils;

public class GCMManager extends ValueReportingSubsystem {
    public static final Long reportIntervalMillis = 82800 * 1000L; // 23 hours

    public GCMManager(Context application) {
        super(application, "GCMManager", "");
    }

    @Override
    public void configure() {
        // With push registration turned off in the configuration, the delayed check is never
        // scheduled.
        if(!application.getConfiguration().canRegisterPush())
            return;

        // Runs ten seconds later; the result of the Play Services check is not used here.
        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.isGooglePlayServicesAvailable(application);
            }
        },10, TimeUnit.SECONDS);
    }

    /**
     * Lets the delayed runnable in forceReportLater start tryReport on the given manager.
     */
    public static void reportNow(GCMManager manager) {
        manager.tryReport();
    }

    @Override
    public void clearRegistration() {
        super.clearRegistration();
        // After the base class clears its state, the stored REGISTRATION_ID preference is
        // overwritten as well.
        preferences.putString("REGISTRATION_ID", "");
    }

    @Override
    public boolean doSend(Object data) {
        // toString is called directly, so a null data value throws NullPointerException here.
        String registrationId = data.toString();

        // Taken before the blocking request, so the saved time marks when the attempt began.
        final long now = System.currentTimeMillis();

        i("Trying send registration update KEY_DEVICE_ID=" + application.getDeviceId());

        RequestData request = new RequestData(RequestMethod.POST, "/phone.client");
        request.setUrl("");
        // With a path and a non-null authorized flag, NetConnection.buildRequest takes its
        // preparePostToServer branch, unless a body is set.
        request.setAuthorized(true);

        request.addParam("action", "register");
        request.addParam("registrationId", registrationId);
        request.addParam("deviceId", application.getDeviceId());

        request.setParser(new StringResponseParser());

        // Blocks the calling thread until the response arrives or the request fails.
        ResponseData response = netConnection.sendBlockingRequest(request);

        // Null data counts as a failure: a debug broadcast goes out, false is returned and nothing
        // is saved.
        if(response.getData() == null) {
            application.debugBroadcast("errorSendGCMRegId", "message", "");
            return false;
        }
        saveReportedValue(registrationId, now);
        return true;
    }

    @Override
    public Long getReportInterval() {
        return reportIntervalMillis;
    }

    @Override
    public void handleIntent(Intent intent) {
        tryReport();
    }

    @Override
    public Object wantToSend() {
        if(!application.getConfiguration().canRegisterPush())
            return null;
        return null;
    }


    public void dispatchMessage(final JSONObject message) {
        if(message != null) {
            // A message with no "service" key goes to the subsystem registered as
            // "MessageManager". A name with no registered subsystem drops the message without any
            // log.
            String serviceName = message.optString("service", "MessageManager");
            final Subsystem subsystem = application.subsystemsByName.get(serviceName);
            if(subsystem != null) {
                // onMessage is passed to execute instead of being called on the caller's thread.
                execute(new Runnable() {
                    @Override
                    public void run() {
                        subsystem.onMessage(message);
                    }
                });
            }
        }
    }

    public void dispatchMessages(JSONArray notifications) {
        if(notifications != null) {
            // optJSONObject yields null for entries that are not objects, and dispatchMessage
            // skips those.
            for(int i = 0; i != notifications.length(); ++i) {
                dispatchMessage(notifications.optJSONObject(i));
            }
        }
    }

    public final void forceReportLater(int delay) {
        i("forceReportLater");
        clearRegistration();
        i("forgetLastData executed");

        // The delay is in seconds. For example, 30 runs reportNow about 30 s after the
        // registration was cleared.
        executeDelayed(new Runnable() {
            @Override
            public void run() {
                reportNow(GCMManager.this);
            }
        }, delay, TimeUnit.SECONDS);
    }
}
