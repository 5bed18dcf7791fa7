package org.fenberex.dialmyapp.phone;

import android.content.Context;

import org.fenberex.dialmyapp.util.Injectable;

/**
 * Phone helpers: push data, notifications, call ending.
 */
public class PhoneUtils implements Injectable {
    public final Context context;

    public PhoneUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "PhoneUtils";
    }

    @Override
    public void destroy() {
    }
}
