package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.text.TextUtils;

import org.fenberex.dialmyapp.app.ReceivingSubsystem;

/**
 * Call control and the owner's phone number.
 */
public class PhoneManager extends ReceivingSubsystem {
    public static final String OWNER_PHONE_NUMBER = "DMA_OWNER_PHONE_NUMBER";
    public static final String OWNER_PHONE_NUMBER_SOURCE = "DMA_OWNER_PHONE_NUMBER_SOURCE";

    public PhoneManager(Context context) {
        super(context, "PhoneManager");
    }

    /**
     * Keeps a detected owner number and where it came from.
     */
    public void handlePhoneNumber(String phone, String hint) {
        if (TextUtils.isEmpty(phone))
            return;
        i("owner phone number from " + hint);
        preferences.putString(OWNER_PHONE_NUMBER, phone);
        preferences.putString(OWNER_PHONE_NUMBER_SOURCE, hint);
    }
}
