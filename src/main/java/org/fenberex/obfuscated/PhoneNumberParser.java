/*
 * Normalizes phone numbers, mostly to E.164, checking in this order. A null number gives "". A BR
 * number, while parseBrazilianNumbers is on, goes to parseBrazilNumber. While prefixMexicanCode is
 * on, "+52" is added to any number without "+". Otherwise libphonenumber parses the number; a
 * number it cannot parse comes back unchanged. parse passes no Context, so parseBrazilNumber
 * cannot add a local area code from preferences.
 */
package org.fenberex.obfuscated;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;

import org.fenberex.dialmyapp.app.BaseApplication;

public class PhoneNumberParser implements Serializable {
    public static String parse(String number, String countryIso) {
        return parseWithContext(number, countryIso, null);
    }

    /**
     * Parse a phone number to E.164 format.
     * @param number phone number to convert
     * @param countryIso iso of country, ie.: US
     * @param context permits to reconstruct the full number based on lac
     * @return E.164 number including phone prefix, the number unchanged if it can't be parsed, or an empty string for null
     */
    public static String parseWithContext(String number, String countryIso, Context context) {
        BaseApplication.i("start utils.parse " + number);
        if (number == null) {
            return "";
        }

        if (FeatureFlags.parseBrazilianNumbers && ("BR".equalsIgnoreCase(countryIso))) {
            return parseBrazilNumber(number, countryIso, context, true);
        }

        if (FeatureFlags.prefixMexicanCode) {
            if (!number.startsWith("+")) {
                number = "+52" + number;
                BaseApplication.i("end utils.parse added mexico code manually " + number);
            } else {
                BaseApplication.i("end utils.parse don't change number" + number);
            }
            return number;
        }
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

            BaseApplication.i("start utils.parse");

            // a number without "+" that is valid once "+" is prepended is kept as it is
            boolean validWithPlus = false;
            if (!number.startsWith("+")) {
                try {
                    // The region "" makes libphonenumber read the digits as international, so a
                    // digits-only number that already starts with its country code keeps that code
                    // instead of getting the region's.
                    Phonenumber.PhoneNumber phone = phoneNumberUtil.parse("+" + number, "");
                    validWithPlus = phoneNumberUtil.isValidNumber(phone);
                } catch (NumberParseException npe) {
                    BaseApplication.i("isAlmostValidNumber err: " + npe.getLocalizedMessage());
                }
            }

            if (validWithPlus) {
                number = "+" + number;
                BaseApplication.i("end utils.parse: adding \"+\"");
            } else {
                final Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(number, countryIso);
                BaseApplication.i("end utils.parse");
                // Reached also when the "+" test threw. A failure here throws
                // NumberParseException, which leaves number unchanged.
                number = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }

        } catch (NumberParseException e) {
            // just skip, it's ok 
        } catch (Throwable t) {
            Log.e(BaseApplication.TAG, "NewPhoneNumber: " + t.getMessage(), t);
        }
        BaseApplication.i("end utils.parse" + number);
        return number;
    }

    /**
     * Parses a Brazilian number, prefixing it with the country code.
     */
    public static String parseBrazilNumber(String phoneNumber, String iso, Context context, boolean convert) {
        // Example: "011 91234 5678" becomes "+55011 91234 5678", then "+55011912345678" once
        // spaces are stripped, and then "+5511912345678" after the leading 0 is removed.
        if (!phoneNumber.startsWith("+")) {
            phoneNumber = "+55" + phoneNumber;
        }
        phoneNumber = phoneNumber.replaceAll("\\(|\\)|\\s", "");

        if (phoneNumber.startsWith("+550")) {
            //remove extra '0'
            phoneNumber = "+55" + phoneNumber.substring(4);
        }
        // extractPostDialPortion keeps what follows a pause or wait character, so
        // "+5511912345678,123" splits into "+5511912345678" and ",123".
        String networkPortion = PhoneNumberUtils.extractNetworkPortion(phoneNumber);
        String restPortion = PhoneNumberUtils.extractPostDialPortion(phoneNumber);

        BaseApplication.i("networkPortion=" + networkPortion + " restPortion=" + restPortion);

        // A network portion of 15 or more characters loses the two characters after "+55". For
        // example "+552111912345678" (16 characters) becomes "+55" plus "11912345678", giving
        // "+5511912345678".
        if (networkPortion.length() >= 15) {
            int bIndex = phoneNumber.startsWith("+550") ? 6 : 5;
            phoneNumber = "+55" + networkPortion.substring(bIndex) + restPortion;
        }

        if (context != null) {
            // This branch uses networkPortion, not the rewritten number. It cannot overlap the ≥15
            // case. Example: "912345678" gives "+55912345678" (12 characters); with DMA_PHONE_LAC
            // set to "11" the result is "+5511912345678".
            if (networkPortion.length() <= 12) {
                int bIndex = networkPortion.startsWith("+550") ? 4 : 3;

                String lac = PreferenceManager.getDefaultSharedPreferences(context).getString("DMA_PHONE_LAC", "");
                phoneNumber = "+55" + lac + networkPortion.substring(bIndex) + restPortion;
            }
        }

        if (!convert) {
            // When convert is false, any result longer than 12 characters loses the two characters
            // after "+55". The callers in this class pass true.
            if (phoneNumber.length() > 12) {
                phoneNumber = "+55" + phoneNumber.substring(5);
            }
        }
        if ("+55nullnull".equalsIgnoreCase(phoneNumber)) {
            phoneNumber = "";
        }
        BaseApplication.i("end utils.parse added brazil code manually " + phoneNumber);

        return phoneNumber;
    }


}
