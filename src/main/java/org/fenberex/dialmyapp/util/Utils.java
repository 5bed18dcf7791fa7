package org.fenberex.dialmyapp.util;

import android.app.PendingIntent;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

import org.fenberex.obfuscated.ProfileEntry;
import org.json.JSONObject;

public class Utils {
    /**
     * The mutability flag every PendingIntent of the SDK carries: immutable where the platform
     * knows the flag (API 23+), as API 31+ requires one.
     */
    public static int getPendingIntentFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * Whether the time of day in the profile's timezone lies in the entry's (else the profile's)
     * "interception-hours" window {"from": "HH:mm", "to": "HH:mm"}; no window means always.
     */
    public static boolean isDayTimeEligibleForInterception(ProfileEntry entry, String timezone) {
        JSONObject hours = entry.getJson().optJSONObject("interception-hours");
        if (hours == null) {
            hours = entry.profile.getProfile().optJSONObject("interception-hours");
        }
        if (hours == null) {
            return true;
        }
        Calendar now = Calendar.getInstance(timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int from = minutes(hours.optString("from", "00:00"));
        int to = minutes(hours.optString("to", "24:00"));
        return from <= to ? minute >= from && minute < to : minute >= from || minute < to;
    }

    static int minutes(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
    }
}
