package org.fenberex.dialmyapp.util;

import android.app.PendingIntent;
import android.os.Build;

public class Utils {
    /**
     * The mutability flag every PendingIntent of the SDK carries: immutable where the platform
     * knows the flag (API 23+), as API 31+ requires one.
     */
    public static int getPendingIntentFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
