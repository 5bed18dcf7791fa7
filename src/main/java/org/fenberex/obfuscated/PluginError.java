package org.fenberex.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error object a plugin hands to the page: {"code": code}.
 */
public class PluginError {
    public static JSONObject create(int code) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
        } catch (JSONException ignore) {
        }
        return error;
    }
}
