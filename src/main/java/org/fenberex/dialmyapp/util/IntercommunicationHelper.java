package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * The call-interception event and the quiet periods after it: pushes that arrive shortly after an
 * interception (or a call-service event) are not processed.
 */
public class IntercommunicationHelper {
    public static final String LAST_INTERCEPT_EVENT = "DMA_LAST_INTERCEPT_EVENT_TIME";
    public static final String LAST_CC_EVENT = "DMA_LAST_CC_EVENT_TIME";

    /** Reports the interception of a call to phoneNumber to analytics and starts the quiet period. */
    public static void sendCallInterceptionEvent(BaseApplication application, String phoneNumber) {
        application.getPreferences().putLong(LAST_INTERCEPT_EVENT, System.currentTimeMillis());
        GAManager.reportEvent(application, "DialMyApp", "call interception", phoneNumber, "", "");
    }

    public static boolean isInIgnorePushPeriodAfterInterceptEvent(Context context) {
        return isInPeriod(context, LAST_INTERCEPT_EVENT, "DMA_IGNORE_PUSH_PERIOD_AFTER_INTERCEPT");
    }

    public static boolean isInIgnorePushPeriodAfterCcEvent(Context context) {
        return isInPeriod(context, LAST_CC_EVENT, "DMA_IGNORE_PUSH_PERIOD_AFTER_CC");
    }

    /** The period is a preference in ms, 60 s by default. */
    static boolean isInPeriod(Context context, String timeKey, String periodKey) {
        PreferencesHolder preferences = new PreferencesHolder(context);
        long last = preferences.getLong(timeKey, 0L);
        return last > 0 && System.currentTimeMillis() - last < preferences.getLong(periodKey, 60000L);
    }
}
