/*
 * Points to one JSON object, by array key and index, inside a CompanyProfile's profile JSON. The
 * object is looked up again on each call, and getName returns its name field or null.
 */
package org.fenberex.obfuscated;

import org.json.JSONObject;

public class ProfileItemRef {
    public final CompanyProfile profile;
    public final String arrayKey;
    public final int index;

    public ProfileItemRef(CompanyProfile profile, String arrayKey, int index) {
        this.profile = profile;
        this.arrayKey = arrayKey;
        this.index = index;
    }

    public final JSONObject getCurrentItem() {
        return profile.getProfile().optJSONArray(arrayKey).optJSONObject(index);
    }

    public String getName() {
        return getCurrentItem().optString("name", null);
    }
}
