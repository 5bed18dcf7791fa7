package org.fenberex.dialmyapp.userdata;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * The SDK configuration fetched from the backend, kept and applied: whether the SDK's updates are
 * enabled, the owner-number wildcards, and per job its update interval and charging requirement.
 * Woken by its periodic job; reports only when an update was asked for.
 */
public class ConfigurationDataManager extends ValueReportingSubsystem {
    public static Long DEFAULT_UPDATE_PERIOD = ValueReportingSubsystem.defaultUpdatePeriod;
    public static final String ENABLED_FROM_SERVER = "ENABLED_FROM_SERVER";
    public static final String OWNER_WILDCARD_FROM_SERVER = "OWNER_WILDCARD_FROM_SERVER";

    public ConfigurationDataManager(Context context) {
        super(context, "ConfigurationDataManager", "/phone.configuration");
    }

    /**
     * False once the server's configuration switched the SDK's updates off.
     */
    public static boolean isEnabled(Context context) {
        return new PreferencesHolder(context).getBoolean(ENABLED_FROM_SERVER, true);
    }

    @Override
    public Long getDefaultUpdateInterval() {
        return DEFAULT_UPDATE_PERIOD;
    }

    /**
     * Stores what the SDK reads from the configuration; jobs whose interval or charging
     * requirement changed are scheduled again, and changed wildcards refresh the user data.
     */
    @Override
    public void apply(JSONObject config) {
        preferences.putBoolean(ENABLED_FROM_SERVER, config.optBoolean("enabled", true));

        JSONArray wildcards = config.optJSONArray("owner-wildcards");
        if (wildcards != null) {
            Set<String> set = new HashSet<>();
            for (int i = 0; i < wildcards.length(); i++)
                set.add(wildcards.optString(i));
            if (!set.equals(preferences.getStringSet(OWNER_WILDCARD_FROM_SERVER))) {
                preferences.putStringSet(OWNER_WILDCARD_FROM_SERVER, set);
                application.get(UserDataManager.class).collectUserData(false);
            }
        }

        JSONObject jobs = config.optJSONObject("jobs");
        for (Iterator<String> names = jobs == null ? null : jobs.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            JSONObject job = jobs.optJSONObject(name);
            if (job == null)
                continue;
            if (job.has("interval"))
                preferences.putLong("UPDATE_INTERVAL_FROM_SERVER_" + name, job.optLong("interval"));
            Subsystem subsystem = application.subsystemsByName.get(name);
            if (subsystem instanceof ValueReportingSubsystem) {
                ((ValueReportingSubsystem) subsystem).updateChargingRequirement(job.optBoolean("requires-charging", false));
                ((ValueReportingSubsystem) subsystem).rescheduleIfIntervalChanged();
            }
        }
    }
}
