package org.fenberex.dialmyapp.app;

import org.json.JSONObject;

import org.fenberex.obfuscated.FileLogger;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.RequestClient;

public class LogsSender {
    /**
     * Posts the logged text with the device key to the API host; with file logging off
     * (no logger) nothing is sent.
     */
    public static void sendLogs(BaseApplication app, FileLogger logger) {
        if (logger == null)
            return;
        try {
            HttpRequest request = new HttpRequest(HttpMethod.POST, "/phone.logs");
            request.setBody(new JSONObject()
                    .put("device", app.getDmaDeviceId())
                    .put("logs", logger.readLogs())
                    .toString());
            RequestClient.getInstance(app).postAsync(request);
        } catch (Exception e) {
            BaseApplication.e("sendLogs: " + e.getMessage());
        }
    }
}
