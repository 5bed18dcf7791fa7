package org.fenberex.dialmyapp.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

import java.util.Iterator;

import org.fenberex.dialmyapp.app.BaseApplication;

public class AppUtils {
    /**
     * Starts the activity described by the JSON intent: "action", "class", "package", "data",
     * "type", "flags" and an "extras" object. The callback, when given, is told whether it started.
     */
    public static void startActivity(BaseApplication application, JSONObject json, CallbackContext callbackContext) {
        if (json == null) {
            if (callbackContext != null)
                callbackContext.error("no intent");
            return;
        }
        Intent intent = new Intent();
        String action = json.optString("action");
        if (!TextUtils.isEmpty(action))
            intent.setAction(action);
        String className = json.optString("class");
        if (!TextUtils.isEmpty(className))
            intent.setClassName(application, className);
        String packageName = json.optString("package");
        if (!TextUtils.isEmpty(packageName))
            intent.setPackage(packageName);
        String data = json.optString("data");
        String type = json.optString("type");
        if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(type))
            intent.setDataAndType(Uri.parse(data), type);
        else if (!TextUtils.isEmpty(data))
            intent.setData(Uri.parse(data));
        else if (!TextUtils.isEmpty(type))
            intent.setType(type);
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.opt(key);
                if (value instanceof Boolean)
                    intent.putExtra(key, (Boolean) value);
                else if (value instanceof Integer)
                    intent.putExtra(key, (Integer) value);
                else if (value instanceof Long)
                    intent.putExtra(key, (Long) value);
                else if (value instanceof Double)
                    intent.putExtra(key, (Double) value);
                else if (value != null && value != JSONObject.NULL)
                    intent.putExtra(key, value.toString());
            }
        }
        intent.addFlags(json.optInt("flags", 0) | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            application.startActivity(intent);
            if (callbackContext != null)
                callbackContext.success();
        } catch (ActivityNotFoundException e) {
            BaseApplication.e("startActivity: " + e.getMessage());
            if (callbackContext != null)
                callbackContext.error(e.getMessage());
        }
    }
}
