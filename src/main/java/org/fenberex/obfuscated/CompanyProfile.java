package org.fenberex.obfuscated;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;

/**
 * One company profile as the directory lists it: key, logo, version and search title.
 * The full profile JSON is read from the profile file the manager stores; CompanyProfileItem
 * carries it in memory instead. Its "phones" array holds the profile's phone entries.
 */
public class CompanyProfile {
    public final CompanyProfileManager manager;
    public final String profileKey;
    public final String logo;
    public final long version;
    public String searchTitle;

    public CompanyProfile(CompanyProfileManager manager, String profileKey, String logo, long version) {
        this.manager = manager;
        this.profileKey = profileKey;
        this.logo = logo;
        this.version = version;
    }

    public String getProfileKeyValue() {
        return profileKey;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * The profile's version.
     */
    public long getVersion() {
        return version;
    }

    public String getSearchTitle() {
        return searchTitle != null ? searchTitle : getProfile().optString("search-title", null);
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    /**
     * The stored full JSON, or an empty object when none is stored.
     */
    public JSONObject getProfile() {
        JSONObject json = manager.cacheProfile(profileKey);
        return json != null ? json : new JSONObject();
    }

    /**
     * Root of the profile's web app (a zip:// root for zipped apps), or null.
     */
    public String getAppRoot() {
        return getProfile().optString("app-root", null);
    }

    /**
     * A relative url is resolved against the app root; absolute urls and urls of a profile
     * without app root come back as they are.
     */
    public String resolveUrl(String url) {
        String root = getAppRoot();
        if (url == null || root == null) return url;
        try {
            return URI.create(root).resolve(url).toString();
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    public String getProfileViewUrl() {
        return resolveUrl(getProfile().optString("view", null));
    }

    /**
     * Intent JSON of a native app that shows the profile instead of a page, or null.
     */
    public JSONObject getProfileViewApp() {
        return getProfile().optJSONObject("view-app");
    }

    public boolean isShowAd() {
        return getProfile().optBoolean("show-ad", false);
    }

    /**
     * Time zone id of the profile's working hours, or null.
     */
    public String getTimezone() {
        return getProfile().optString("timezone", null);
    }

    public Iterable<ProfileEntry> getPhoneEntries() {
        List<ProfileEntry> entries = new ArrayList<>();
        JSONArray phones = getProfile().optJSONArray("phones");
        for (int i = 0; phones != null && i < phones.length(); i++) {
            entries.add(new ProfileEntry(this, i));
        }
        return entries;
    }

    /**
     * A profile item may carry a "draft" version of itself, which test builds show instead of the
     * published one. Null for no item.
     */
    public static JSONObject selectDraftOrProfile(BaseApplication application, JSONObject item) {
        if (item == null) return null;
        JSONObject draft = item.optJSONObject("draft");
        return draft != null && BaseApplication.IS_TEST ? draft : item;
    }
}
