package org.fenberex.obfuscated;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneManager;

public class PhoneNumberReader {
    /** The owner's number as PhoneManager knows it (verified, else detected); JSON null when unknown. */
    public static Object getPhoneNumber(Context context) {
        String number = InjectingRef.getManager(context).get(PhoneManager.class).getOwnNumber();
        return TextUtils.isEmpty(number) ? JSONObject.NULL : number;
    }
}
