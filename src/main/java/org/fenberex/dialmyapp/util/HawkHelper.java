package org.fenberex.dialmyapp.util;

import android.content.Context;

import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

/**
 * Reads values the host app keeps in Hawk storage, for pages.
 */
public class HawkHelper {
    /**
     * The value stored under key as JSON text (a string value as it is); null when there is none.
     */
    public static String getJson(String key, Context context) {
        if (!Hawk.isBuilt()) {
            Hawk.init(context.getApplicationContext()).build();
        }
        Object value = Hawk.get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return new Gson().toJson(value);
    }
}
