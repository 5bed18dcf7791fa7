/*
 * Wraps a JSON item as a CompanyProfile. The base class receives the item's profile and logo
 * fields, plus its version or defaultVersion when version is absent. getProfile returns the whole
 * item.
 */
package org.fenberex.obfuscated;

import org.json.JSONObject;
import org.fenberex.dialmyapp.company.CompanyProfileManager;

public class CompanyProfileItem extends CompanyProfile {
    public final JSONObject profileJson;

    public CompanyProfileItem(CompanyProfileManager manager, JSONObject item, long defaultVersion) {
        super(manager, item.optString("profile", null), item.optString("logo", null), item.optLong("version", defaultVersion));

        profileJson = item;
    }

    @Override
    public JSONObject getProfile() {
        return profileJson;
    }
}
