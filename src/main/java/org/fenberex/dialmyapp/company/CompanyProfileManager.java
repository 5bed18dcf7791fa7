/*
 * Keeps company profiles as an index in profileStore, loaded from "address_book.json", plus one
 * JSON file per profile under "profiles.dir" with two LRU caches in front of those files.
 * configure loads the index, decoding it first when it starts with "v1_", and on first launch adds
 * predefined profiles bundled in the configuration. Updates arrive as "update" or "force_update"
 * messages and periodic CDN refreshes, which are all handed to profileStore. Profile files are
 * named "v1_" plus URL-safe unpadded Base64 of the key and hold encoded JSON, while older
 * unprefixed files hold plain JSON. storeProfile writes a file and refreshes the summary cache,
 * and removeProfile clears the index, both caches and the file.
 */
package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.obfuscated.CompanyProfile;
import org.fenberex.obfuscated.CompanyProfileCache;
import org.fenberex.obfuscated.FeatureFlags;
import org.fenberex.obfuscated.ProfileEntry;
import org.fenberex.obfuscated.RequestClient;

public class CompanyProfileManager extends ValueReportingSubsystem {
    public BloomerManager bloomer;
    /**
     * One flag shared by findProfile and findProfileEntry: after the first miss in either, later
     * misses in both return at once.
     */
    public boolean retried = false;

    private static final boolean assertionsDisabled;
    public final CompanyProfileCache profileStore;
    public final List<ProfileSetListener> listeners;
    /**
     * Up to 400 summaries, each holding only the profile, logo, search-title and version strings.
     */
    public LruCache<String, JSONObject> profileCache;
    /**
     * Up to 40 full profile objects as read from disk.
     */
    public LruCache<String, JSONObject> longProfileCache;
    public PrefetchManager prefetcher;
    public RequestClient requestClient;

    /**
     * 86,400,000 milliseconds.
     */
    public static final Long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;

    public final PreferencesHolder preferences;

    static {
        assertionsDisabled = true;
    }

    public CompanyProfileManager(Context ctxt) {
        super(ctxt, "CompanyProfileManager", "<unused url>");
        listeners = new ArrayList<>();
        requestClient = RequestClient.getInstance(application);
        // create runs on a cache miss and always returns an object, so a profile with no readable
        // file is cached as an empty object and get never yields null here.
        profileCache = new LruCache<String, JSONObject>(400) {
            @Override
            public JSONObject create(String key) {
                i("creating JSON object for key=" + key);
                JSONObject inner = readProfile(key);
                JSONObject propertyJSON = new JSONObject();
                if (inner != null) {
                    try {
                        // optString gives "" for a missing field, so every summary has all four
                        // keys.
                        propertyJSON.put("profile", inner.optString("profile"));
                        propertyJSON.put("logo", inner.optString("logo"));
                        propertyJSON.put("search-title", inner.optString("search-title"));
                        propertyJSON.put("version", inner.optString("version"));
                    } catch (JSONException e) {
                        BaseApplication.i("exception while load profile " + key + "  ex=" + e);
                    }
                }
                return propertyJSON;
            }
        };
        // readProfile may return null, and then LruCache caches nothing and get returns null.
        longProfileCache = new LruCache<String, JSONObject>(40) {
            @Override
            public JSONObject create(String key) {
                i("creating JSON object long for key=" + key);
                return readProfile(key);
            }
        };
        profileStore = new CompanyProfileCache(this);
        // Reads the "UserDataManager" preference file, private to the app.
        preferences = new PreferencesHolder(application.getSharedPreferences("UserDataManager", Context.MODE_PRIVATE));
    }

    /**
     * Applies the bundled predefined profiles, using the "time" field of local/config.json as
     * their version. With force false they are always applied; with force true only when newer, so
     * a time of 100 against a stored 120 is skipped while 130 is applied.
     */
    public final void loadPredefined(boolean force) {
        String predef = getPredefinedJson(this.application);
        // Without predefined content nothing is read or changed.
        if (predef == null) return;
        CompanyProfileCache update = new CompanyProfileCache(this);
        try {
            String configContent = StreamUtils.getStreamContents(StreamUtils.openAsset(this.application, "asset:///local/config.json"));
            JSONObject config = new JSONObject(configContent);

            update.version = config.optLong("time");
            if (!force || update.version > profileStore.version)
            {
                i("loading update from predefined as update.verion=" + update.version + " and state.version=" + profileStore.version + " and loaded=" + force);
                update.applyJsonProfiles(new JSONObject(predef));
                profileStore.processUpdate(update, false, true, true, new ITypedCallback() {
                    @Override
                    public void onSucceed(Object result) {
                        for (CompanyProfile companyProfile : profileStore.getAllProfiles()) {
                            CompanyProfileManager.this.i("Predefined: " + companyProfile.getProfileKeyValue());
                        }
                        CompanyProfileManager.this.application.debugBroadcast("PREDEFINED LOADED");
                    }
                });
            } else {
                i("not loading update from predefined as update.verion=" + update.version + " and state.version=" + profileStore.version + " and loaded=" + force);
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Creates the directory if needed; for key "ab" the name is "YWI", the Base64 of its UTF-8
     * bytes without padding.
     */
    public File legacyProfileFile(String key) {
        File profs = new File(application.getConfiguration().getFilesDir(application), "profiles.dir");
        profs.mkdirs();
        String name = null;
        try {
            name = Base64.encodeToString(key.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
        }
        return new File(profs, name);
    }

    @Override
    public void configure() {
        super.configure();

        String content = StreamUtils.getStreamContents(addressBookFile(application));
        i("address_book found="+content);
        if (content != null) {
            // The "v1_" prefix marks encoded content, and a decode failure sets content to null so
            // the store is not loaded.
            if (content.startsWith("v1_")) {
                content = content.replaceFirst("v1_", "");
                try {
                    content = BaseApplication.decode(content);
                } catch (UnsupportedEncodingException e) {
                    content = null;
                    BaseApplication.i("failed to load address_book");
                }
            }
        }
        if (content != null) profileStore.load(content);
        this.application.debugBroadcast("ADDRESS BOOK LOADED");
        // Predefined data is forced in only on first launch, and on later launches
        // onPackageReplaced handles it.
        if (isFirstLaunch()) loadPredefined(true);
    }

    @Override
    public boolean doSend(Object o) throws Exception {

        // The CDN refresh runs only when the preference allows, defaulting to
        // FeatureFlags.useProfilesFromCdn, and the last update time is recorded only then; true is
        // returned either way.
        if (application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", FeatureFlags.useProfilesFromCdn)) {

            i("inside doSend before updateFullCDN");

            profileStore.updateProfilesFromCdn(ITypedCallback.NOOP, false, false, false, null);

            setLastUpdate(System.currentTimeMillis());
        }

        return true;
    }

    @Override
    public Long getDefaultUpdateInterval() {
        return CompanyProfileCache.DEFAULT_UPDATE_INTERVAL;
    }

    /**
     * Reads the full profile through longProfileCache, copies its four summary fields into
     * profileCache and returns the full object, or null when the file cannot be read.
     */
    public JSONObject cacheProfile(String profId) {
        JSONObject jsonObject = longProfileCache.get(profId);
        // assertionsDisabled is always true, so a null is returned rather than raised.
        if (!assertionsDisabled && jsonObject == null) {
            throw new AssertionError();
        } else {
            JSONObject propertyJSON = new JSONObject();
            if (jsonObject != null) {
                try {
                    propertyJSON.put("profile", jsonObject.optString("profile"));
                    propertyJSON.put("logo", jsonObject.optString("logo"));
                    propertyJSON.put("search-title", jsonObject.optString("search-title"));
                    propertyJSON.put("version", jsonObject.optString("version"));
                    profileCache.put(profId, propertyJSON);
                }
                catch (JSONException e) {
                    BaseApplication.i("exception while load profile " + profId+ "  ex=" + e);
                }
            }
            return jsonObject;
        }
    }

    public void clearCaches() {
        longProfileCache.evictAll();
        profileCache.evictAll();
    }

    public Collection<CompanyProfile> getProfiles() {
        return profileStore.getAllProfiles();
    }

    public CompanyProfile findProfile(String profileKey) {
        CompanyProfile profile = profileStore.getProfile(profileKey);
        // The lookup is repeated only while retried is still false.
        if (profile == null && !retried) {
            retried = true;
            profile = profileStore.getProfile(profileKey);
        }
        return profile;
    }

    /**
     * Never null, since the profileCache create always returns an object.
     */
    public JSONObject getCachedProfile(String profId) {
        JSONObject json = profileCache.get(profId);
        if (!assertionsDisabled && json == null) {
            throw new AssertionError();
        } else {
            return json;
        }
    }

    /**
     * A "_temp" copy is read first when the allowToOpenSharedProfiles preference is set and that
     * file exists. A decode or parse failure on that file or the "v1_" file returns null without
     * trying the legacy file, which is read only when the chosen file is missing.
     */
    public final JSONObject readProfile(String profId) {
        i("loading JSON object for key="+profId);
        File f = profileFile(profId);
        if (application.getPreferences().getBoolean("allowToOpenSharedProfiles",false)) {

            File forShared = profileFile(profId + "_temp");
            if (forShared.exists()) {
                f= forShared;
            }
        }
        if (f.exists()) {
            String p = StreamUtils.getStreamContents(f);
            try {
                // The "v1_" files hold encoded text, so they must be decoded before parsing,
                // unlike the legacy files below.
                p = BaseApplication.decode(p);
                return new JSONObject(p);
            }
            catch (JSONException ex) {
                BaseApplication.e("exception in retrieving profile JSONException=" + ex);
            }
            catch (UnsupportedEncodingException ex) {
                BaseApplication.e("exception in retrieving profile decoding error=" + ex);
            }
            catch (IllegalArgumentException ex){
                BaseApplication.e("load profile; decoding error: " + ex.getLocalizedMessage() + ";" + " toDecode: " + p);
            }

            return null;
        } else {
            f = this.legacyProfileFile(profId);
            if (f.exists()) {
                String profContent = StreamUtils.getStreamContents(f);
                try {
                    return new JSONObject(profContent);
                }
                catch (JSONException ex) {
                }
            }
        }
        return null;
    }

    /**
     * Takes newline-separated ids, so "a\nb\na" reaches each listener as {a, b}; null or empty
     * input notifies no one.
     */
    public void notifyProfileListeners(String profileIds) {
        if (!TextUtils.isEmpty(profileIds)) {
            HashSet<String> profileIdSet = new HashSet<>(Arrays.asList(profileIds.split("\n")));
            // Holds the list lock so listeners cannot be added or removed mid-iteration.
            synchronized (listeners) {
                Iterator<ProfileSetListener> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ProfileSetListener listener = iterator.next();
                    listener.onProfilesChanged(profileIdSet);
                }
            }
        }
    }

    public CompanyProfile addProfile(String profId) {
        // Both entries are evicted first so the get below rebuilds the summary from disk.
        this.profileCache.remove(profId);
        this.longProfileCache.remove(profId);
        JSONObject jsonObject = this.profileCache.get(profId);
        CompanyProfile cp = null;
        // Because the profileCache create never returns null, a profile is added even without a
        // file, with an empty logo and version 0.
        if (jsonObject != null) {
            // The version is stored as a string and optLong parses it, so "12" becomes 12.
            cp = new CompanyProfile(this, profId, jsonObject.optString("logo"), jsonObject.optLong("version"));
            this.profileStore.putProfile(profId, cp);
            this.profileStore.save();
        }
        return cp;
    }

    public void markProfile(String profId, boolean deleteProfile) {

    }

    @Override
    public void onMessage(JSONObject jsonObject) {
        String command = jsonObject.optString("cmd");
        JSONArray profilesArray;
        // "update" queues only keys whose server version is newer, while "force_update" passes the
        // force flag on; a message without a "profiles" array is ignored.
        if ("update".equals(command)) {
            profilesArray = jsonObject.optJSONArray("profiles");
            if (profilesArray != null) {
                i("updating profiles - " + profilesArray);
                updateProfiles(profilesArray, false);
            }
        }

        if ("force_update".equals(command)) {
            profilesArray = jsonObject.optJSONArray("profiles");
            if (profilesArray != null) {
                i("updating profiles - " + profilesArray);
                updateProfiles(profilesArray, true);
            }

        }

    }

    @Override
    public void onPackageReplaced() {
        super.onPackageReplaced();
        // After an app update, bundled predefined data replaces the store's only if its time is
        // newer.
        loadPredefined(true);
    }

    @Override
    public void onStartup() {
        super.onStartup();
        isFirstLaunch();
    }

    /**
     * Errors while deleting files are logged, not thrown, after the index and caches are already
     * cleared.
     */
    public void removeProfile(String profId) {
        this.profileStore.removeCompany(profId);
        this.profileCache.remove(profId);
        this.longProfileCache.remove(profId);
        try {
            File f = this.profileFile(profId);
            File tf;
            // The "_temp" copy is deleted only when the shared-profiles preference is set,
            // matching when readProfile would read it.
            if(application.getPreferences().getBoolean("allowToOpenSharedProfiles",false)){
                tf = profileFile(profId + "_temp");
                if (tf != null && tf.exists()) {
                    BaseApplication.i("removing file: " + tf.getName());
                    tf.delete();
                }
            }
            if (f != null) {
                BaseApplication.i("removing file: " + f.getName());
                f.delete();
            }
        } catch (Throwable t) {
            BaseApplication.i("Cannot remove profile file: " + t);
        }
    }

    @Override
    public Object wantToSend() {
        // Any time the network is up, a send cycle is requested, and doSend decides what to do.
        return !this.checkNetConnection() ? null : Boolean.TRUE;
    }

    public static JSONObject readProfileFor(CompanyProfileManager companyProfileManager, String profId) {
        return companyProfileManager.readProfile(profId);
    }

    /**
     * Creates the directory if needed; for key "ab" the name is "v1_YWI".
     */
    public File profileFile(String profId) {
        File profs = new File(application.getConfiguration().getFilesDir(application), "profiles.dir");
        profs.mkdirs();
        String name = null;
        try {
            name = "v1_" + Base64.encodeToString(profId.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
        }
        return new File(profs, name);
    }

    public ProfileEntry findProfileEntry(String phone) {
        ProfileEntry entry = this.profileStore.findPhone(phone);
        // Uses the same retried flag as findProfile, so a miss here also stops retries there.
        if (entry == null && !retried) {
            retried = true;
            entry = this.profileStore.findPhone(phone);
        }
        return entry;
    }

    public static File addressBookFile(BaseApplication application) {
        return new File(application.getConfiguration().getFilesDir(application), "address_book.json");
    }

    public interface ProfileSetListener {
        void onProfilesChanged(HashSet<String> profileIds);
    }

    public ProfileEntry getProfile(String phone) {
        // A null callback is passed, so only the value profileStore returns at once is used.
        return requestProfile(phone, null);
    }

    public ProfileEntry requestProfile(String phone, ITypedCallback<ProfileEntry> callback) {
        return this.profileStore.lookupPhone(phone, callback);
    }

    public ProfileEntry requestProfileVariant(String profId, String phone, ITypedCallback<ProfileEntry> callback) {
        return this.profileStore.getPhoneInner(profId, phone, callback);
    }

    public void requestProfileRefresh(String profileKey, boolean useIndex, ITypedCallback<CompanyProfile> callback) {
        this.profileStore.fetchProfile(profileKey, useIndex, callback);
    }

    public PreferencesHolder getPreferences() {
        return this.preferences;
    }

    public void updateProfiles(JSONArray profileArray, boolean forceUpdate) {
        // Neither a full CDN pass nor limited to the current region.
        updateProfilesFiltered(profileArray, forceUpdate, false, false);
    }

    /**
     * Each array item is either a plain profile name, always queued, or an object mapping profile
     * key to server version. A key is queued when it is unknown locally or when its local
     * getVersion is lower. For example, with {"a":5}, a local version of 5 is skipped and 4 is
     * queued. The LinkedHashSet keeps first-seen order and drops duplicates. Nothing is requested
     * when the set is empty.
     */
    public void updateProfilesFiltered(JSONArray profileArray, boolean forceUpdate, boolean fullCdn, boolean currentRegionOnly) {
        AbstractCollection<String> profileList = new LinkedHashSet<>();

        int i;
        for (i = 0; i != profileArray.length(); ++i) {
            JSONObject profJSON = profileArray.optJSONObject(i);
            if (profJSON == null) {
                String profileName = profileArray.optString(i);
                if (profileName != null) {
                    profileList.add(profileName);
                }
            } else {
                Iterator<String> keys = profJSON.keys();
                while (keys.hasNext()) {
                    String profileKey = keys.next();
                    // A missing or non-numeric version reads as 0, so any profile already held at
                    // version 0 or above is skipped.
                    long version = profJSON.optLong(profileKey);
                    CompanyProfile currProfile = this.findProfile(profileKey);
                    BaseApplication.i("companyProfile " + profileKey + " check for update required " + currProfile);
                    if (currProfile != null && currProfile.getVersion() >= version) {
                        continue;
                    }
                    if (currProfile != null) {
                        BaseApplication.i("companyProfile  " + profileKey + "  version " + currProfile.getVersion() + " less then current from server:" + version);
                    } else {
                        BaseApplication.i("companyProfile " + profileKey + " is null, so try to update");
                    }
                    profileList.add(profileKey);
                }
            }
        }

        if (!profileList.isEmpty()) {
            // Copying through the iterator keeps the first-seen order of the set.
            String[] profileKeys = new String[profileList.size()];

            i = 0;
            for (Iterator<String> iterator = profileList.iterator(); iterator.hasNext(); ++i) {
                String profileKey = iterator.next();
                profileKeys[i] = profileKey;
            }

            this.profileStore.updateProfilesInternal(ITypedCallback.NOOP, false, forceUpdate, fullCdn, currentRegionOnly, profileKeys);
        }

    }

    public void reloadProfile(String url, ITypedCallback<CompanyProfile> callback) {
        profileStore.requestProfileFromUrl(url, callback);
    }

    public static String getPredefinedJson(BaseApplication application) {
        return application.getConfiguration().getPredefinedJsonContent(application);
    }

    public void fetchProfile(String profileKey, ITypedCallback<CompanyProfile> callback) {
        requestProfileRefresh(profileKey, false, callback);
    }

    public void removeListener(ProfileSetListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public void updateAllProfiles(ITypedCallback<String> callback, boolean fullCdn) {
        profileStore.updateProfilesInternal(callback, false, true, false, fullCdn, new String[0]);
    }

    /**
     * The summary is keyed by the profile's own "profile" field, not by the file name, and the
     * full JSON is then written encoded, overwriting the file.
     */
    public void storeProfile(File f, JSONObject profile) {
        try {
            String content = profile.toString();
            JSONObject propertyJSON = new JSONObject();
            propertyJSON.put("profile", profile.optString("profile"));
            propertyJSON.put("logo", profile.optString("logo"));
            propertyJSON.put("search-title", profile.optString("search-title"));
            propertyJSON.put("version", profile.optString("version"));
            profileCache.put(profile.optString("profile"), propertyJSON);
            FileOutputStream fileOutputStream = new FileOutputStream(f);
            PrintWriter printWriter = new PrintWriter(fileOutputStream);
            printWriter.print(BaseApplication.encode(content));
            printWriter.flush();
            printWriter.close();
        }
        catch (IOException ex) {
            BaseApplication.e("exception in storing profile=" + ex);
        }
        catch (JSONException ex) {
            BaseApplication.e("exception in storing profile=" + ex);
        }

    }

    public void addListener(ProfileSetListener listener) {
        // Locks the list so additions never overlap with notifyProfileListeners iterating it.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }
}
