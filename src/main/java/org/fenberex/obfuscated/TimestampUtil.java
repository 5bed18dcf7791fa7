/*
 * Prefixes data with the current day in a fixed time zone and encrypts the result with
 * PayloadHelper under the given key.
 */
package org.fenberex.obfuscated;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.fenberex.dialmyapp.app.BaseApplication;

public class TimestampUtil {

    public static String appendTimestamp(String rawData, String key){
        // Null or empty data, and any encryption failure, give an empty string instead of a
        // payload.
        if (!TextUtils.isEmpty(rawData)) {
            String dt = TimestampUtil.formatDateForZone("America/Mexico_City");
            BaseApplication.i("dt=" + dt);
            try {
                // The plaintext is the date, then "%", then the data, so "abc" becomes
                // dd-MM-yyyy%abc before encryption.
                return PayloadHelper.buildPayload(key, TextUtils.concat(dt, "%", rawData).toString());
            } catch (Exception e){

            }
        }
        return "";
    }

    public static String formatDateForZone(String timezone){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(timezone));
        Date date = calendar.getTime();

        DateFormat outputFormatter =
                new SimpleDateFormat("dd-MM-yyyy");
        // The formatter's zone, not the calendar's, decides which day is printed for the current
        // instant.
        outputFormatter.setTimeZone(TimeZone.getTimeZone(timezone));
        return outputFormatter.format(date);
    }
}
