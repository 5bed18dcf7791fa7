package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;

import org.json.JSONObject;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.obfuscated.ProfileEntry;

import java.util.Iterator;

/**
 * The host's custom interception numbers (DMAController.setCustomInterceptionNumbers, key
 * "INTERCEPTORS_MAP" of "AbstractCallReceiverPreferences"): an outgoing call to one of them starts
 * the host's intent instead of the SDK's screen.
 */
public class InterceptUtils {
    /**
     * False when the outgoing call (callState 0) goes to a custom interception number: its intent
     * has then been started. True otherwise: the SDK goes on with its own interception.
     */
    public static boolean shouldDoInterception(BaseApplication application, String phone, ProfileEntry entry, int callState) {
        if (callState != 0 || phone == null)
            return true;
        try {
            String stored = application.getSharedPreferences("AbstractCallReceiverPreferences", Context.MODE_PRIVATE).getString("INTERCEPTORS_MAP", null);
            if (stored == null)
                return true;
            JSONObject map = new JSONObject(stored);
            for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                String number = keys.next();
                if (PhoneNumberUtils.compare(number, phone)) {
                    Interceptor interceptor = Interceptor.parse(map.getString(number));
                    if (interceptor == null)
                        return true;
                    BaseApplication.i("custom interception of " + phone + ": " + interceptor.getLabel());
                    application.startActivity(new Intent(interceptor.getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return false;
                }
            }
        } catch (Exception e) {
            BaseApplication.i("custom interception: " + e);
        }
        return true;
    }
}
