package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class StringsUtil {
    /**
     * The string in the given locale ("pt", "pt_BR" or "pt-BR"), whatever the device's locale is.
     */
    public static String getStringByLocale(Context context, int resId, String locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(toLocale(locale));
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }

    public static Locale toLocale(String locale) {
        String[] parts = locale.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
