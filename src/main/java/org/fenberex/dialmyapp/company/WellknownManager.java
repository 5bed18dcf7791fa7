package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.text.TextUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.fenberex.dialmyapp.app.ValueReportingSubsystem;

/**
 * The well-known data fetched from the backend: the profile-view packages (zip URLs) that need no
 * cached copy on the device. Woken by its periodic job; reports only when an update was asked for.
 * The last answer is kept and applied again at start.
 */
public class WellknownManager extends ValueReportingSubsystem {
    public static Long DEFAULT_UPDATE_PERIOD = ValueReportingSubsystem.defaultUpdatePeriod;
    private static final Set<String> wellknown = new CopyOnWriteArraySet<>();

    public WellknownManager(Context context) {
        super(context, "WellknownManager", "/phone.wellknown");
        String saved = preferences.getString(savedDataKey, "");
        try {
            if (!TextUtils.isEmpty(saved))
                apply(new JSONObject(saved));
        } catch (JSONException e) {
            e(e);
        }
    }

    /**
     * True when the URL lies in one of the well-known packages.
     */
    public static boolean isWellknown(String url) {
        for (String prefix : wellknown) {
            if (url.startsWith(prefix))
                return true;
        }
        return false;
    }

    @Override
    protected void apply(JSONObject answer) {
        JSONArray list = answer.optJSONArray("wellknown");
        wellknown.clear();
        for (int i = 0; list != null && i < list.length(); i++) {
            if (!TextUtils.isEmpty(list.optString(i)))
                wellknown.add(list.optString(i));
        }
    }

    @Override
    public Long getDefaultUpdateInterval() {
        return DEFAULT_UPDATE_PERIOD;
    }
}
