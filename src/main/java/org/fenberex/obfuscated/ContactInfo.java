package org.fenberex.obfuscated;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class ContactInfo {
	public String                   name   = null;
	public final LinkedHashSet<PhoneEntry> phones = new LinkedHashSet<PhoneEntry>();
    public final LinkedHashSet<EmailEntry> emails = new LinkedHashSet<EmailEntry>();


	/**
	 * name stays null unless the callback reports a value, and toJson then leaves it out.
	 */
	public ContactInfo(PhoneManager pm) {
		// the phone manager fills the phone and email sets and reports the name through the callback
		pm.loadOwnerInfo(phones, emails, new ITypedCallback<String>() {
			@Override
			public void onSucceed(String value) {
				name = value;
			}
		});
	}

    public JSONObject toJson(boolean isContact, Context c) {
		JSONObject result = new JSONObject();
		// A JSON error is swallowed here, so the caller may get a partly filled object.
		try {
            // Nothing private is added unless the preference, falling back to the feature flag
            // default, allows it. Otherwise an empty object is returned.
            if (PreferenceManager.getDefaultSharedPreferences(c).getBoolean("DMA_SEND_PRIVATE_INFO", FeatureFlags.sendPrivateInfoDefault)){
                BaseApplication.i("we send private information");
                if (isContact) {
                    if (name!=null) {
                        result.put("name", name);
                    }
                }
                // The emails key is always present when sending, but it stays empty for
                // non-contacts. Phones are listed either way.
                JSONArray emails_json = new JSONArray();
                result.put("emails", emails_json);
                if (isContact) {
                    for (EmailEntry email : emails) {
                        emails_json.put(email.toJson());
                    }
                }
                JSONArray phones_json = new JSONArray();
                result.put("phones", phones_json);
                for (PhoneEntry phone : phones) {
                    phones_json.put(phone.toJson());
                }
            } else{
                BaseApplication.i("we do not send private information");
            }
		} catch (JSONException ignore) {
		}
		BaseApplication.i(result.toString());
		return result;
	}

	/**
	 * Order follows the phone set. Entries that differ only in type collapse to one number.
	 */
	public Set<String> getPhoneNumbers() {
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		for(PhoneEntry pe : phones)
			result.add(pe.getPhone());

		return result;
	}
}
