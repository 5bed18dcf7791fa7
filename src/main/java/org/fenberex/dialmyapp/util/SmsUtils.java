package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.fenberex.dialmyapp.app.BaseApplication;

public class SmsUtils {

    /**
     * Sends body to the number "to" (split into parts when it is longer than one SMS). The country
     * of locale ("pt_BR" or "pt-BR") is where a national number is dialled: the number
     * is then sent in E.164 form; without a country it goes as given.
     * Needs SEND_SMS.
     */
    public static void sendSMS(Context context, String to, String body, String locale) {
        String destination = to;
        String country = countryOf(locale);
        if (!TextUtils.isEmpty(country)) {
            String e164 = PhoneNumberUtils.formatNumberToE164(to, country);
            if (e164 != null) {
                destination = e164;
            }
        }
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(body);
        if (parts.size() > 1) {
            smsManager.sendMultipartTextMessage(destination, null, parts, null, null);
        } else {
            smsManager.sendTextMessage(destination, null, body, null, null);
        }
        BaseApplication.i("SmsUtils: SMS sent to " + destination + " in " + parts.size() + " part(s)");
    }

    private static String countryOf(String locale) {
        if (TextUtils.isEmpty(locale)) {
            return null;
        }
        String[] parts = locale.split("[_-]");
        return parts.length > 1 && parts[1].length() == 2 ? parts[1].toUpperCase(Locale.ROOT) : null;
    }
}
