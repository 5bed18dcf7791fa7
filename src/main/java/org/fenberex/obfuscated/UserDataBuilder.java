package org.fenberex.obfuscated;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneManager;

/**
 * The user's data as pages get it: the given properties (e.g. a push's data), the device key and
 * package, the owner's number and contact, and the device.
 */
public class UserDataBuilder {
    public final BaseApplication application;
    public final JSONObject props;

    public UserDataBuilder(BaseApplication application, JSONObject props) {
        this.application = application;
        this.props = props;
    }

    public UserDataBuilder(Context context) {
        this(InjectingRef.getApplicationInstance(context), null);
    }

    /**
     * withContact adds the owner's name and e-mails to the contact (if private info may be sent);
     * withDevice adds the device's make, model and version.
     */
    public Object toProfileJson(boolean withContact, boolean withDevice) {
        JSONObject result = new JSONObject();
        try {
            if (props != null) {
                for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.put(key, props.opt(key));
                }
            }
            result.put("deviceKey", application.getDmaDeviceId());
            result.put("package", BaseApplication.getPackageForNetwork(application));
            PhoneManager phoneManager = application.get(PhoneManager.class);
            result.putOpt("phoneNumber", phoneManager.getPhoneNumber());
            result.put("me", phoneManager.getOwnContactInfo(false).toJson(withContact, application));
            if (withDevice)
                result.put("device", DeviceInfo.INSTANCE.toJson(application));
        } catch (JSONException e) {
            BaseApplication.i("user data: " + e.getMessage());
        }
        return result;
    }
}
