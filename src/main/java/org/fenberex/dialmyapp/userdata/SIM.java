package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.SimUtil;

/**
 * The SIM card data of the device, read when the SDK is configured: country, operator and serial
 * in the library preferences. Another serial than the stored one is another SIM: the owner numbers
 * of the old one are forgotten (PhoneNumberDetectionManager detects the new one).
 */
public class SIM extends Subsystem {
    public static final String SIM_COUNTRY_ISO = "DMA_SIM_COUNTRY_ISO";
    public static final String SIM_OPERATOR = "DMA_SIM_OPERATOR";
    public static final String SIM_OPERATOR_NAME = "DMA_SIM_OPERATOR_NAME";
    public static final String SIM_SERIAL = "DMA_SIM_SERIAL";

    public TelephonyManager telephonyManager;

    public SIM(Context context) {
        super(context, "SIM");
    }

    @Override
    public void configure() {
        super.configure();
        readSimData();
    }

    public void readSimData() {
        preferences.putString(SIM_COUNTRY_ISO, telephonyManager.getSimCountryIso());
        preferences.putString(SIM_OPERATOR, telephonyManager.getSimOperator());
        preferences.putString(SIM_OPERATOR_NAME, telephonyManager.getSimOperatorName());
        String serial = SimUtil.getIccId(application);
        if (TextUtils.isEmpty(serial))
            return;
        String stored = preferences.getString(SIM_SERIAL, null);
        if (stored != null && !stored.equals(serial)) {
            i("another SIM: the owner numbers of the old one are forgotten");
            application.get(PhoneManager.class).deletePhoneNumbers();
        }
        preferences.putString(SIM_SERIAL, serial);
    }
}
