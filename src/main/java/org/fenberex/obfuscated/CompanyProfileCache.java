/*
 * Keeps an in-memory cache of company profiles and a phone-to-profile map, fills them from server
 * and CDN responses, and persists them to the address book file. Each response is parsed into a
 * throwaway CompanyProfileCache with applyJsonProfiles. It is then merged into this one by
 * processUpdate, which prefetches resources, stores each full profile, re-maps phones, and finally
 * saves, marks and notifies listeners. Phone lookups share the phones map: an unknown number gets
 * a waiter list and a background phone.check request, and the callbacks in that list fire once the
 * answer is merged or the retries run out. Full updates are rate-limited through a last-update
 * timestamp kept in preferences.
 */
package org.fenberex.obfuscated;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class CompanyProfileCache {
	/**
	 * Keyed by profile key. Entries merged through processUpdate keep only the key, logo and
	 * version; the full profile JSON goes to the profile file.
	 */
	public final ConcurrentHashMap<String, CompanyProfile> profiles = new ConcurrentHashMap<String, CompanyProfile>();
	// phone -> profile key, NONE, or a LinkedList of callbacks waiting for a pending lookup
	public final ConcurrentHashMap<String, Object> phones = new ConcurrentHashMap<String, Object>();
	/**
	 * Sentinel in phones for a number settled as having no profile; lookupPhone and findPhone
	 * return null for it without starting a lookup.
	 */
	public static final Object NONE = new Object();
	/**
	 * Highest server version seen. applyJsonProfiles and applyJson only raise it, processUpdate
	 * copies a positive update version, and save and buildUpdateRequest send it. For example, 5
	 * stays 5 on a response with version 3 and becomes 7 on version 7.
	 */
	public long version = 0;
	public final CompanyProfileManager manager;
    /**
     * 23 hours in milliseconds (82,800,000), used by getUpdateInterval when no interval from the
     * server is stored.
     */
    public static final Long DEFAULT_UPDATE_INTERVAL = 23L * 60L * 60L * 1000L;

    public CompanyProfileCache(CompanyProfileManager owner){
        this.manager = owner;
    }

	/**
	 * Parses and applies a serialized cache, such as the one save writes, with a no-op completion.
	 */
	public boolean load(String data){
		return loadWithCallback(data, ITypedCallback.NOOP);
	}

    /**
     * Runs a PhoneCheckTask on the manager's executor, which sends urlLike as the profile query of
     * phone.check and merges the answer; cb gets the resolved profile.
     */
    public final void requestProfile(final String urlLike, final ITypedCallback<CompanyProfile> cb){
        manager.i("requesting profile" + urlLike);
        manager.execute(new PhoneCheckTask(this, urlLike, cb));
    }

	/**
	 * Drops the profile and every phone mapped to it, comparing keys without regard to case;
	 * waiter lists and NONE entries stay. Matches are collected first and removed after the scan,
	 * then the result is persisted.
	 */
	public void removeCompany(String profileKeyValue) {
		profiles.remove(profileKeyValue);

		List<String> toRemove = new ArrayList<String>();
		for(Map.Entry<String, Object> entry: phones.entrySet()){
			Object value = entry.getValue();
			if(value instanceof String){
				if(((String)value).equalsIgnoreCase(profileKeyValue))
					toRemove.add(entry.getKey());
			}
		}

		for(String phone:toRemove){
			phones.remove(phone);
		}

		save();
	}

	/**
	 * Starts the retrying phone.check lookup at attempt zero.
	 */
	public final void scheduleLookup(final String phone){
		loadPhoneWithRetry(phone, 0);
	}

	/**
	 * Hex digest of the string's default-charset bytes, so loadPhoneWithRetry sends a hash instead
	 * of the number; if SHA-256 is unavailable the input comes back unchanged.
	 */
	public final String sha256(String base) {
		try{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(base.getBytes());
			byte[] hash = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < hash.length; i++) {
				String hex = Integer.toHexString(0xff & hash[i]);
				hexString.append(hex);
			}
			return hexString.toString();
		} catch(NoSuchAlgorithmException ex){
			return base;
		}
	}

	/**
	 * Takes either a "profiles" array whose entries pass through parseProfile, or, when there is
	 * no array, the object itself as one profile. Each becomes a CompanyProfileItem stamped with
	 * the current version and keyed by its profile key; entries without a key are dropped. Returns
	 * true unless a JSONException escapes.
	 */
	public boolean applyJsonProfiles(JSONObject json) throws JSONException{
		JSONArray jProfiles = json.optJSONArray("profiles");

		if(jProfiles != null){
			int len = jProfiles.length();
			for(int cnt = 0;cnt != len;cnt++){
				JSONObject profileLink = parseProfile(jProfiles.optJSONObject(cnt));

				if(profileLink != null) {
					if (profileLink.optString("profile") != null) {
						final CompanyProfile companyProfile = new CompanyProfileItem(manager, profileLink, version);
						String profileKeyValue = companyProfile.getProfileKeyValue();
						if (profileKeyValue != null) {
							profiles.put(profileKeyValue, companyProfile);
						}
					}
				}
			}
		} else {
			if(json.optString("profile") != null){
				final CompanyProfile companyProfile = new CompanyProfileItem(manager, json, version);
				String profileKeyValue = companyProfile.getProfileKeyValue();
				if (profileKeyValue != null) {
					profiles.put(profileKeyValue, companyProfile);
				}
			}
		}

		// A missing "version" defaults to the current value and so changes nothing; a lower one is
		// ignored.
		if(version < json.optLong("version", version)){
			version = json.optLong("version", version);
		}
		// A missing "bloomer" reads as 0 and is still passed on.
		manager.bloomer.scheduleUpdate(json.optLong("bloomer"));
		return true;
	}

	/**
	 * On malformed JSON the profile map is emptied and false returned, while phone mappings are
	 * kept. An unknown format thrown by applyJson is not caught here.
	 */
	public boolean applyJsonString(String data, ITypedCallback<String> callback){
		try {
			return applyJson(new JSONObject(data), callback);
		} catch (JSONException e) {
			profiles.clear();
		}
		return false;
	}
	/**
	 * Takes the name from the "profile" query parameter, e.g. ".../x?profile=ABC" gives "ABC", and
	 * downloads the whole URL on the manager's executor; the name is null when the parameter is
	 * absent.
	 */
	public void requestProfileFromUrl(final String urlLike, final ITypedCallback<CompanyProfile> cb){
		manager.i("requesting profile from url:" + urlLike);
        final Uri uri = Uri.parse(urlLike);
        String profileName = uri.getQueryParameter("profile");
		manager.execute(new ProfileDownloadTask(this, profileName, urlLike, cb));
	}

	/**
	 * Format 0 is a full server answer merged through a temporary cache and processUpdate; format
	 * 2 holds bare key links; format 3 is what save writes, with logo, search title and the phone
	 * map. Any other format throws IllegalStateException. Without a "profiles" array only the
	 * version and bloomer steps run.
	 */
	public final boolean applyJson(JSONObject json, ITypedCallback<String> callback) throws JSONException {
		JSONArray jProfiles = json.optJSONArray("profiles");
		if(jProfiles != null){
			int len = jProfiles.length();
			int format = json.optInt("format");
			// Format 0 returns early; its version reaches this cache through processUpdate, which
			// copies the temporary cache's version when positive.
			if(format == 0){
				final CompanyProfileCache tmp = new CompanyProfileCache(manager);
				boolean applied = tmp.applyJsonProfiles(json);
				if(applied){
					processUpdate(tmp, false, false, false, callback);
					return applied;
				}
			} else if(format == 2){
				for(int cnt = 0;cnt != len;cnt++){
					JSONObject profileLink = parseProfile(jProfiles.optJSONObject(cnt));

					if(profileLink != null) {
						String url = profileLink.optString("profile");
						if (url != null) {
							// Format 2 entries carry no logo, and an entry without its own version
							// takes the cache version.
							final CompanyProfile companyProfile = new CompanyProfile(manager, url, null, profileLink.optLong("version", version));
							String profileKeyValue = companyProfile.getProfileKeyValue();
							if (profileKeyValue != null) {
								profiles.put(profileKeyValue, companyProfile);
							}
						}
					}
				}
			} else if(format == 3){
				for(int cnt = 0;cnt != len;cnt++){
					JSONObject profileLink = jProfiles.optJSONObject(cnt);
					if (profileLink != null) {
						String url = profileLink.optString("profile");
						String logo = profileLink.optString("logo");
						String searchTitle = profileLink.optString("search-title", null);
						if (url != null) {
							final CompanyProfile companyProfile = new CompanyProfile(manager, url, logo, profileLink.optLong("version", version));
							String profileKeyValue = companyProfile.getProfileKeyValue();
							companyProfile.setSearchTitle(searchTitle);
							if (profileKeyValue != null) {
								profiles.put(profileKeyValue, companyProfile);
							}
						}
					}
				}
				// Each phone is read back as a string, so it maps straight to a profile key as
				// save wrote it.
				JSONObject jPhones = json.optJSONObject("phones");
				if (jPhones != null) {
					for (Iterator<String> it = jPhones.keys(); it.hasNext(); ) {
						String key = it.next();
						String value = jPhones.optString(key);
						phones.put(key, value);
					}
				}
			} else {
				throw new IllegalStateException();
			}
		}

		if(version < json.optLong("version", version)){
			version = json.optLong("version", version);
		}
		manager.bloomer.scheduleUpdate(json.optLong("bloomer"));

		return true;
	}

	/**
	 * Removes the number's mapping whatever it holds, and only when it was a waiter list calls
	 * each waiter with null; the next lookup of that number starts over.
	 */
	public final void notifyWaiters(String phone) {
		final Object value = phones.remove(phone);
		if(value instanceof LinkedList<?>){
			final Iterator it = ((LinkedList)value).iterator();
			while(it.hasNext()){
				final ITypedCallback waiter = (ITypedCallback)it.next();
				waiter.onSucceed(null);
			}
		}
	}

	public CompanyProfile getProfile(String profileKey){
		return profiles.get(profileKey);
	}

	/**
	 * Writes format 3 so applyJson can read it back. Each profile's "version" holds getVersion(),
	 * and only String phone mappings are stored. I/O and JSON errors are swallowed.
	 */
	public void save() {
		try{
			manager.i("Saving configuration,version=" + version);
			JSONObject jProfiles = new JSONObject();
			{
				JSONArray aProfiles = new JSONArray();
				for (CompanyProfile profile : profiles.values()) {
					JSONObject jLink = new JSONObject();
					jLink.put("profile", profile.getProfileKeyValue());
					jLink.put("logo", profile.getLogo());
					jLink.put("version", profile.getVersion());
					jLink.put("search-title", profile.getSearchTitle());
					aProfiles.put(jLink);
				}
				jProfiles.put("profiles", aProfiles);

				JSONObject phonesJson = new JSONObject();
				for (Map.Entry<String, Object> entry : phones.entrySet()) {
					Object value = entry.getValue();
					if (value instanceof String) {
						phonesJson.put(entry.getKey(), value);
					}
				}
				jProfiles.put("phones", phonesJson);
			}
			jProfiles.put("format", 3);
			jProfiles.put("version", version);
			final String string = jProfiles.toString(2);

			final File destFile = CompanyProfileManager.addressBookFile(manager.application);

			try {
				FileOutputStream fs = new FileOutputStream(destFile);

				final PrintWriter pw = new PrintWriter(fs);

				// The file holds "v1_" followed by BaseApplication.encode of the JSON indented by
				// two spaces; opening the stream without append replaces the previous file.
				pw.print("v1_" + BaseApplication.encode(string));

				pw.flush();
				pw.close();
				fs.flush();
				fs.close();
				manager.i("address_book stored " + jProfiles);
			} catch (IOException e) {
			}
		} catch (JSONException mle) {
		}
	}

	/**
	 * Stores the current time as the last update that isUpdateDue measures against.
	 */
	public final void markUpdated() {
		manager.application.getPreferences().putLong("CompanyProfileManagerState_lastUpdate",
                System.currentTimeMillis());
	}

	/**
	 * Due once the time since the last update reaches a fraction of the interval: with the
	 * defaults 0.9 and 23 hours that is 74,520,000 ms, about 20.7 hours. With no stored timestamp
	 * the elapsed time is the whole clock value, so the first check is due.
	 */
	public boolean isUpdateDue() {
		float passedPeriodPercent = manager.application.getPreferences().getFloat(
				"KEY_DEFAULT_PASSED_PERIOD_COEF_CPMS", 0.9f);
        final long timePassed = System.currentTimeMillis()
				- manager.application.getPreferences().getLong(
                        "CompanyProfileManagerState_lastUpdate", 0);
        return timePassed >= (long) (passedPeriodPercent * getUpdateInterval());
	}

	public boolean loadWithCallback(String data, ITypedCallback<String> callback){
		return applyJsonString(data, callback);
	}

	/**
	 * Answers from the cache only: returns an entry just when the number already maps to a profile
	 * key, and never starts a lookup, unlike lookupPhone.
	 */
	@SuppressWarnings("WeakerAccess")
	public ProfileEntry findPhone(String phone){
		final Object value = phones.get(phone);

		if(value == null) return null;
		if(value == NONE) return null;
		if(value instanceof LinkedList) return null;

		return getPhoneInner((String)value, phone, null);
	}

    /**
     * Interval in milliseconds stored from the server in preferences, else
     * DEFAULT_UPDATE_INTERVAL.
     */
    public Long getUpdateInterval() {
        return manager.application.getPreferences().getLong("UPDATE_INTERVAL_FROM_SERVER_CompanyProfileManagerState",
                DEFAULT_UPDATE_INTERVAL);
    }

	/**
	 * Stores the profile under the given key without saving; the key must be the one getProfile
	 * will be asked for.
	 */
	public void putProfile(String url, CompanyProfile profile) {
		profiles.put(url, profile);
	}

	/**
	 * For each profile in the update: prefetch its resources (skipped when myProfileOnly), then in
	 * nextP re-map its phones, store its JSON and replace the cache entry. When the last profile
	 * is counted down, cb saves, marks and notifies. forceMark suppresses markProfile. An empty
	 * update runs cb at once.
	 */
	public void processUpdate(final CompanyProfileCache update, final boolean forceMark, final boolean clearCookies, final boolean myProfileOnly, final ITypedCallback<String> completion) {
		// Waiter notifications are queued here while profiles are re-mapped and drained only in
		// cb, after save, with the listener notification appended last.
		final List<Runnable> notificationList = new LinkedList<Runnable>();

		for(Map.Entry<String, CompanyProfile> entry:update.profiles.entrySet()){
			final CompanyProfile v = entry.getValue();
			manager.i("Got update: " +  v.getProfileKeyValue() + " " + v.getVersion());
		}

		// Runs once, after the last profile is processed. The completion gets the keys each
		// followed by a newline, e.g. "A\nB\n" for two profiles, or "" for an empty update.
		final ITypedCallback<String> cb = new ITypedCallback<String>() {
			@Override
			public void onSucceed(String data) {
				manager.i("update.version=" + update.version);
				// A zero update version leaves this cache's version unchanged.
				if (update.version > 0) {
					version = update.version;
				}
				save();
				Iterator<CompanyProfile> iter = update.profiles.values().iterator();
				String profileKeyValue = "";
				while (iter.hasNext()) {
					CompanyProfile profile = iter.next();
					profileKeyValue += profile.getProfileKeyValue() + "\n";
				}

				// markProfile runs later on the manager's executor, not on the current thread.
				if (!forceMark) {
					final String finalProfileKeyValue = profileKeyValue;
					manager.execute(new Runnable() {
						@Override
						public void run() {
							manager.markProfile(finalProfileKeyValue, false);
						}
					});
				}

				final String finalProfileKeyValue = profileKeyValue;
				notificationList.add(new Runnable() {
					@Override
					public void run() {
						manager.i(finalProfileKeyValue);
						manager.notifyProfileListeners(finalProfileKeyValue);
					}
				});

				for (Runnable r : notificationList) {
					r.run();
				}

				completion.onSucceed(profileKeyValue);
			}
		};

		// Each profile's nextP counts this down, whether it stores the profile or removes it as
		// disabled, so cb fires after the last one.
		AtomicInteger total = new AtomicInteger(update.profiles.entrySet().size());
		if (total.get() == 0) cb.onSucceed(null);
		for(final Map.Entry<String, CompanyProfile> profile:update.profiles.entrySet()){
			final CompanyProfile v = profile.getValue();

			final String key = v.getProfileKeyValue();
			manager.i("processing company" + key);
			final CompanyProfile existing = profiles.get(key);
			final JSONObject profileJson = v.getProfile();

			final HashSet<String> toLoad = new HashSet<String>();

			String p = v.getAppRoot();
			if(p != null){
				p.startsWith("zip://");
			}

			// URLs from the profile's "prefetch" array go into a set, so duplicates load once.
			final JSONArray prefetch = profileJson.optJSONArray("prefetch");

			if(prefetch != null){
				int count = prefetch.length();

				for(int cnt = 0;cnt != count;cnt++){
					final String url = prefetch.optString(cnt);
					toLoad.add(url);
				}
			}

			v.getProfileViewUrl();

			// For the key SUNY, its "inbox-view" URL, resolved against the profile, is prefetched
			// too.
			if ("SUNY".equals(key)) {
				String s = profileJson.optString("inbox-view", null);
				if (!TextUtils.isEmpty(s)) {
					toLoad.add(v.resolveUrl(s));
				}
			}
			final ITypedCallback<Void> nextP;
			nextP = new ITypedCallback<Void>() {
				@Override
				public void onSucceed(Void data) {
					// Mappings to this key are dropped only when the profile was already cached,
					// so numbers it no longer lists stop resolving to it.
					if (existing != null) {
						final Iterator<Map.Entry<String, Object>> iterator = phones.entrySet().iterator();
						while (iterator.hasNext()) {
							final Map.Entry<String, Object> entry = iterator.next();
							if (key.equals(entry.getValue())) {
								iterator.remove();
							}
						}
					}
					{
						final boolean disabled = v.getProfile().optBoolean("disabled", false);
						// A disabled profile leaves the cache; its file is not written and its
						// numbers are not re-mapped.
						if(disabled){
							profiles.remove(key);
							manager.i("removed company " + key + " because of disabled");
							if (total.decrementAndGet() == 0) cb.onSucceed(null);
							return;
						}
						{
							for (ProfileEntry ae : v.getPhoneEntries()) {
								final String phone = ae.getPhone();
								if (phone != null) {

									// Putting the key over a waiter list resolves that pending
									// lookup, and each waiter is queued to receive this entry when
									// cb runs.
									final Object previous = phones.put(phone, key);

									if (previous instanceof LinkedList<?>) {
										final Iterator it = ((LinkedList)previous).iterator();
										while(it.hasNext()){
											final ITypedCallback waiter = (ITypedCallback)it.next();
											notificationList.add(new Runnable() {
												@Override
												public void run() {
													waiter.onSucceed(ae);
												}
											});
										}
									}
								}
							}
						}
					}
					// The full JSON is written to the profile file, and the map keeps a
					// lightweight entry with only key, logo and version.
					final File destFile = manager.profileFile(key);
						manager.storeProfile(destFile, profileJson);
						profiles.put(key, new CompanyProfile(manager, key, v.getLogo(), v.getVersion()));
						manager.i("added to companies =" + key);

						// decrementAndGet reaches zero on one thread only, so cb runs once even
						// when prefetch callbacks finish concurrently.
						if (total.decrementAndGet() == 0) {
							manager.i("Execute when all loaded");
							cb.onSucceed(null);
						}

						// reset cached values
						manager.clearCaches();
					System.gc();
				}
			};

			// With myProfileOnly the prefetch is skipped and the merge runs on the calling thread;
			// otherwise nextP runs when the prefetcher finishes toLoad.
			if(myProfileOnly) {
				nextP.onSucceed(null);
			} else {
				manager.prefetcher.prefetchAll(toLoad, nextP);
			}
		}
	}

	/**
	 * A cached profile is returned synchronously. Otherwise, with useIndex false, a full update
	 * runs (CDN or server) and the callback gets whatever the key maps to afterwards, possibly
	 * null, also when the update fails. With useIndex true, phone.check is queried with the key.
	 */
	public void fetchProfile(final String key, boolean useIndex, final ITypedCallback<CompanyProfile> callback){
		final CompanyProfile tmp = profiles.get(key);
		if(tmp != null){
			callback.onSucceed(tmp);
		} else if(useIndex == false) {
			// The preference, defaulting to FeatureFlags.useProfilesFromCdn, picks CDN or server.
			// The server path goes through updateProfiles, so when the period has not passed the
			// callback gets the current value, here null.
			final boolean use = manager.application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", FeatureFlags.useProfilesFromCdn);
			if(use) {
				final List<String> list = new ArrayList<String>();
				list.add(key);
				updateProfilesFromCdn(new ITypedCallback<String>() {
					@Override
					public void onSucceed(String data) {
						callback.onSucceed(profiles.get(key));
					}

					@Override
					public void onError(int code, String message) {
						callback.onSucceed(profiles.get(key));
					}
				}, false, false, false, list);
			} else {
				updateProfiles(new ITypedCallback<String>() {
					@Override
					public void onSucceed(String data) {
						callback.onSucceed(profiles.get(key));
					}

					@Override
					public void onError(int code, String message) {
						callback.onSucceed(profiles.get(key));
					}
				}, false, false, false);
			}
		} else {
			// PhoneCheckCallback calls back only when a profile or phone entry is found, so this
			// callback may never run.
			requestProfile(key, new ITypedCallback<CompanyProfile>() {
				@Override
				public void onSucceed(CompanyProfile data) {
					callback.onSucceed(data);
				}
			});
		}
	}

	/**
	 * Linear scan of the profile's phone entries for an exact match on name; cb, when given,
	 * receives the result even when it is null.
	 */
	public ProfileEntry getPhoneInner(String profile, String name, ITypedCallback<ProfileEntry> cb){
		final CompanyProfile cp = getProfile(profile);
		ProfileEntry result = null;
		if(cp != null){
			for(ProfileEntry pe:cp.getPhoneEntries()){
				if(name.equals(pe.getPhone())){
					result = pe;
					break;
				}
			}
		}
		if(cb != null){
			cb.onSucceed(result);
		}
		return result;
	}

	/**
	 * Same as lookupPhone with no later callback; a miss can still start a background lookup.
	 */
	public ProfileEntry getPhone(String aMsisdn) {
		this.manager.i("getPhone phone=" + aMsisdn + " callback null");
        return this.lookupPhone(aMsisdn, null);
	}

    /**
     * @param aMsisdn phone to look up
     * @param ifFoundLater callback for a lookup that completes later; may be called with null, may be null
     *
     * @return ProfileEntry found in the local cache, or null
     */
	public ProfileEntry lookupPhone(String aMsisdn, final ITypedCallback<ProfileEntry> ifFoundLater) {
		this.manager.i("getPhone=" + aMsisdn);
		String keyValue;

		this.manager.i("phones list START");
		// Drops every mapping whose string form contains "LoadProfileActivity"; a waiter list
		// prints its callbacks, so this can discard pending lists too.
		for (Map.Entry<String, Object> entry : phones.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value.toString().contains("LoadProfileActivity")) {
				this.manager.i("remove: key="+key+" value="+value.toString());
				phones.remove(key);
				continue;
			}
			this.manager.i("key = "+key);
			this.manager.i("value = "+value);
		}
		this.manager.i("phones list END");

		// Lock-free loop over the shared map: each change is a putIfAbsent or replace against the
		// value just read, and a lost race loops again with a fresh read.
		do{
			final Object result = phones.get(aMsisdn);
			this.manager.i("phones.get(phone)-> result = "+result);

			if(result == null){
				this.manager.i("phones.get(phone)-> result == null START");
                // When manager.bloomer reports the number absent, ifFoundLater gets null at once
                // and nothing is stored.
                if (this.manager.bloomer.isAbsent(aMsisdn)) {
                    this.manager.i("bloomerManager.bloomerMightNotContain(phone) == true, ifFoundLater = "+ifFoundLater);
                    if (ifFoundLater != null) ifFoundLater.onSucceed(null);
                    keyValue = null;
                    break;
                }
                LinkedList<ITypedCallback<ProfileEntry>> list = new LinkedList<ITypedCallback<ProfileEntry>>();
                if (ifFoundLater != null) {
                    list.add(ifFoundLater);
                }
                // Only the caller whose list gets inserted starts the lookup; a concurrent caller
                // finds the list on its next pass and joins it.
                final Object ifAbsent = phones.putIfAbsent(aMsisdn, list);
                this.manager.i("ifAbsent = "+ifAbsent);
                if (ifAbsent == null) {
                    scheduleLookup(aMsisdn);
                    keyValue = null;
                    break;
                }
				this.manager.i("phones.get(phone)-> result == null END");
            } else {
				this.manager.i("phones.get(phone)-> result != null START");

				if (result == NONE) {
					this.manager.i("phones.get(phone)-> result == NONE");
					keyValue = null;
					break;
				}

				// A lookup is pending: the list is copied with the new callback added and swapped
				// in only if unchanged, so no waiter is lost to a concurrent change.
				if (result instanceof LinkedList) {
					this.manager.i("phones.get(phone)-> (result instanceof LinkedList)==true");

					if (ifFoundLater != null) {
						final LinkedList<ITypedCallback<ProfileEntry>> list = (LinkedList<ITypedCallback<ProfileEntry>>) result;
						final LinkedList<ITypedCallback<ProfileEntry>> advanced = new LinkedList<ITypedCallback<ProfileEntry>>();
						advanced.addAll(list);
						advanced.add(ifFoundLater);

						this.manager.i("phones.get(phone)-> before phones.replace");
						if (!phones.replace(aMsisdn, list, advanced)) {
							this.manager.i("phones.get(phone)-> before phones.replace -> continue");
							continue;
						}
					}
					this.manager.i("phones.get(phone)-> return null");

					keyValue = null;
					break;
				}
				this.manager.i("phones.get(phone)-> after (result instanceof LinkedList)");
				// How we are lucky - that it's already mapped to the string!
				final String mappedKey = (String) result;
				final CompanyProfile profile = this.getProfile(mappedKey);
				// The number maps to a key whose profile is not loaded, so the caller waits for a
				// new lookup and null is returned.
				if (profile == null) {
					this.manager.i("phones.get(phone)-> getProfile((String) result) == null");

					LinkedList<ITypedCallback<ProfileEntry>> list = new LinkedList<ITypedCallback<ProfileEntry>>();
					if (ifFoundLater != null) list.add(ifFoundLater);
					if (!phones.replace(aMsisdn, result, list)) continue;

					scheduleLookup(aMsisdn);
					keyValue = null;
					break;
				}
				this.manager.i("phones.get(phone)-> result != null END, before getPhoneInner()");
				keyValue = mappedKey;
				break;
            }

		}while (true);

		// On a hit, getPhoneInner also calls ifFoundLater at once with the entry it returns.
		if (keyValue == null) {
			return null;
		}
		return getPhoneInner(keyValue, aMsisdn, ifFoundLater);
    }

	/**
	 * Up to four attempts, each delayed alreadyTried times 50 plus 1 ms: 1, 51, 101 and 151 ms.
	 * When the fourth fails to load or parse, the waiters get null.
	 */
	public final void loadPhoneWithRetry(final String aPhone, final int alreadyTried){
		final String phoneWrapped = this.sha256(aPhone);

		this.manager.i("requesting " + aPhone);

		manager.executeDelayed(new Runnable() {
			@Override
			public void run() {

				// The hashed number is sent, not the number itself.
				String url = "/phone.check?profile=" + URLEncoder.encode(phoneWrapped);

				manager.i("checking " + aPhone);
				manager.i("start downloadUrl for phone number " + aPhone);

				final HttpRequest httpRequest = new HttpRequest(HttpMethod.GET, url);

				httpRequest.setAllowCache(false);
				httpRequest.setParser(new JsonResponseParser());
				HttpResult result = manager.requestClient.executeRequest(httpRequest);
				JSONObject tmp = result == null ? null : (JSONObject)result.getBody();

				manager.i("end downloadUrl for phone number " + aPhone);

				if(tmp != null){
					final CompanyProfileCache update = new CompanyProfileCache(manager);
					try {
						if(update.applyJsonProfiles(tmp)){
							processUpdate(update, false, false, false, new ITypedCallback() {
								@Override
								public void onSucceed(Object data) {
									manager.i("successfully processed " + aPhone);
									// the answer did not list the number: its waiters get null
									if (phones.get(aPhone) instanceof LinkedList) notifyWaiters(aPhone);
								}
							});
						} else {
							manager.i("failed to parse loaded " + aPhone);
						}
					} catch (JSONException e) {
						manager.e(e);

						if(alreadyTried >= 3){
							notifyWaiters(aPhone);
						} else {
							loadPhoneWithRetry(aPhone, alreadyTried + 1);
						}
					}
				} else {
					manager.e("failed to load " + aPhone);
					if(alreadyTried >= 3){
						notifyWaiters(aPhone);
					} else {
						loadPhoneWithRetry(aPhone, alreadyTried + 1);
					}
				}
				manager.i("done with " + aPhone);
			}
		}, (alreadyTried * 50) + 1, TimeUnit.MILLISECONDS);
	}

	/**
	 * Read-only view over the live map: iteration and size follow current contents rather than a
	 * copy, and add throws UnsupportedOperationException as in AbstractCollection.
	 */
	public Collection<CompanyProfile> getAllProfiles(){
		return new AbstractCollection<CompanyProfile>(){
			@Override
			public Iterator<CompanyProfile> iterator() {
				return profiles.values().iterator();
			}

			@Override
			public int size() {
				return profiles.size();
			}
		};
	}

	/**
	 * Never flagged internal, so it proceeds only when myProfilesOnly is set or an update is due.
	 */
	public synchronized void updateProfiles(ITypedCallback<String> callback, final boolean clearCookies, final boolean myProfilesOnly, boolean force, final String... profiles){
		updateProfilesInternal(callback, clearCookies, myProfilesOnly, false, force, profiles);
	}


	public synchronized void updateProfilesInternal(final ITypedCallback<String> callback, final boolean clearCookies, final boolean myProfileOnly, final boolean isInternal, boolean force, final String... profiles){
		// The update is marked before the request, so the interval restarts even if the request
		// does not complete.
		if (myProfileOnly || isInternal || isUpdateDue()) {
			markUpdated();
			final boolean use = manager.application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", FeatureFlags.useProfilesFromCdn);
			if(use) {
				// force is passed on as isInternal, which adds "&full=true" to the CDN request.
				updateProfilesFromCdn(callback, false, myProfileOnly, force, Arrays.asList(profiles));
				return;
			}
			// Otherwise the server gets a POST built from the cached versions or the named
			// profiles.
			final JSONObject jsonObject = buildUpdateRequest(profiles, myProfileOnly);
			BaseApplication.i("jsonObject for update profiles: " + jsonObject);
			postUpdateRequest(callback, clearCookies, myProfileOnly, isInternal, jsonObject, profiles);
		} else {
			callback.onError(0, "Period not passed");
		}
	}

	/**
	 * Runs the request on the calling thread and blocks until it returns.
	 */
	public synchronized void updateProfilesFromCdn(final ITypedCallback<String> callback, final boolean clearCookies, final boolean myProfileOnly, final boolean isInternal, List<String> p) {

		String host = RestClientConfiguration.getAPIServerHost(manager.application.getPreferences(), "phone_address");
		String query = isInternal ? "&full=true" : "";
		String str = "https://" + RestClientConfiguration.getStorageServerHost(manager.application, "phone_address3") + "/phone.address3?osVersion=" + Build.VERSION.RELEASE + "&host=" + host.replace(".service.example", "") + query;
		final HttpRequest httpRequest = new HttpRequest(HttpMethod.GET, str);
		final String eTagKey = manager.application.getPreferences().getString("DMA_PROFILES_ETAG_KEY");
		BaseApplication.i("CompanyProfileManager: etag in preferences=" + eTagKey);
		// Sending the stored ETag lets the server answer 304, after which the body saved in
		// preferences is reused.
		if (eTagKey != null) { // First GET without etag
			httpRequest.addHeader("If-None-Match", eTagKey);
		}

		httpRequest.setParser(new TextResponseParser());
		HttpResult result = this.manager.requestClient.executeRequest(httpRequest);

		if (result == null) {
			callback.onError(-1, "No response from server");
			return;
		}
		// Header names are kept as the server sent them.
		final java.util.TreeMap<String, String> headers = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		headers.putAll(result.getHeaders());
		final String eTagFromServer = headers.get("ETag");
		BaseApplication.i("responsecode for GET phone.address3=" + result.getStatusCode());

		final JsonResponseParser jsonResponseParser = new JsonResponseParser();

		try {
			final String responseBody;
			// A 304 needs the body stored with the ETag; without one, the stored ETag is
			// overwritten and the call fails with -2.
			if (result.getStatusCode() == 304) {
				responseBody = manager.application.getPreferences().getString("DMA_PROFILES_ETAG_VALUE", null);
				if (responseBody == null) {
					callback.onError(-2, "Response not change, but we don't have previous one, reset eTag");
					manager.application.getPreferences().putString("DMA_PROFILES_ETAG_KEY", "");
					return;
				}
			} else {
				// Any other status stores this body and the server's ETag for the next 304.
				responseBody = (String) result.getBody();
				manager.application.getPreferences().putString("DMA_PROFILES_ETAG_KEY", eTagFromServer);
				manager.application.getPreferences().putString("DMA_PROFILES_ETAG_VALUE", responseBody);
			}

			final JSONObject jsonObject = jsonResponseParser.parse(responseBody);
			if (jsonObject == null) {
				callback.onError(0, "no data");
				return;
			}

			BaseApplication.i("response object for phone.address3:" + jsonObject);
			processAddressResponse(jsonObject, callback, clearCookies, myProfileOnly, p);
		} catch (JSONException e) {
			BaseApplication.i(e);
			callback.onError(0, e.getMessage());
		}
	}


	/**
	 * Entry fields: n is the name, v the version, u the URL, a the preload flag. An unknown
	 * profile loads only when a is 1 or its name is in p; a cached one only when the remote
	 * version is higher. E.g. cached version 4 is queued for remote 5 and skipped for 3 or 4. When
	 * the response lists no profiles, the callback is not called.
	 */
	public final void processAddressResponse(JSONObject json, final ITypedCallback<String> callback, final boolean clearCookies, final boolean myProfileOnly, List<String> p) {
		try {
			final String remoteVersion = json.optString("version");
			final String bloomerUrl = json.optString("bloomer");

			final JSONArray profilesArray = json.optJSONArray("profiles");
			final JSONArray profilesForUpdate = new JSONArray();

			if (profilesArray != null && profilesArray.length() > 0) {
				int count = profilesArray.length();

				for (int i = 0; i < count; i++) {
					final JSONObject jsonObject = profilesArray.getJSONObject(i);
					final String name = jsonObject.optString("n");
					final Long version = jsonObject.optLong("v");
					final String url = jsonObject.optString("u");
					final int preloadInt = jsonObject.optInt("a", 0);
					final boolean preload = preloadInt == 1;
					final boolean contains = (!(p == null || p.isEmpty())) && p.contains(name);
                    final CompanyProfile profile = profiles.get(name);
                    if (profile != null && version.longValue() == profile.getVersion()) {
                        BaseApplication.i("skipping update profile " + name + " as versions are identical " + version);
                        continue; // no need download
                    }

					if (profile == null && (preload || contains)) {
						BaseApplication.i("requesting " + name + " profile from cdn with url=" + url + " version=" + version);
						profilesForUpdate.put(jsonObject);
					} else if (profile != null && profile.getVersion() < version ) {
						BaseApplication.i("requesting " + name + " profile from cdn with url=" + url + " version=" + version);
						profilesForUpdate.put(jsonObject);
					} else {
						BaseApplication.i("skipping profile and it is not in preload: " + name);
					}
				}

				final int updateCount = profilesForUpdate.length();
				BaseApplication.i("will request " + updateCount + " profiles from cdn");
				final int portionSize = manager.application.getPreferences().getInt("DMA_CDN_UPDATE_PROFILE_PORTION_SIZE", 10);
				// Batches of portionSize: 25 entries give 10, 10, 5, and 20 give 10, 10. No entries give
				// one empty batch. Batches run one after another because each one blocks.
				for (int i = 0; i <= (updateCount - 1) / portionSize; i++) {
					final JSONArray updates = new JSONArray();
					for (int j = 0; j < portionSize; j++) {
						final int index = i * portionSize + j;
						if (index < updateCount) {
							BaseApplication.i("added profile to be downloaded: " + profilesForUpdate.get(index));
							updates.put(profilesForUpdate.get(index));
						}
					}
					// Each batch ends in its own processUpdate, so callback can be called once per
					// batch.
					downloadProfileBatch(
									updates, callback, clearCookies, myProfileOnly, remoteVersion, bloomerUrl);
				}
				BaseApplication.i("Requested " + updateCount + " profiles from cdn");
			}
		} catch (JSONException e) {
			BaseApplication.i(e);
			callback.onError(0, e.getMessage());
		}
	}

	/**
	 * Starts every download of the batch asynchronously, then blocks until all have answered or 45
	 * seconds pass, and applies whatever arrived by then; the await result is not checked, and
	 * counter is only logged.
	 */
	public final void downloadProfileBatch(JSONArray updates, final ITypedCallback<String> callback, final boolean clearCookies, final boolean myProfileOnly, String remoteVersion, String bloomerUrl) {
		try {
			final int count = updates.length();
			final JSONArray profilesForUpdate = new JSONArray();
			final CompanyProfileCache update = new CompanyProfileCache(manager);
			final AtomicInteger counter = new AtomicInteger(count);
			final JSONObject currentResultJson = new JSONObject();

			currentResultJson.put("version", remoteVersion);
			currentResultJson.put("bloomer", bloomerUrl);
			CountDownLatch countDownLatch = new CountDownLatch(count);

			for (int i = 0; i != count; i++) {
				final JSONObject requestedProfile = updates.getJSONObject(i);
				final String name = requestedProfile.optString("n");
				final Long version = requestedProfile.optLong("v");
				final String url = requestedProfile.optString("u");
				BaseApplication.i("requesting " + name + " profile from cdn with url=" + url + " version=" + remoteVersion);
				downloadProfile(profilesForUpdate, counter, url, version,
								new ITypedCallback<JSONObject>() {
									@Override public void onSucceed(final JSONObject data) {
										countDownLatch.countDown();
									}

									@Override
									public void onError(int code, String message) {
										countDownLatch.countDown();
									}
								});
			}
			countDownLatch.await(45, TimeUnit.SECONDS);
			BaseApplication.i("counter=" + counter);
			applyDownloadedProfiles(currentResultJson, profilesForUpdate, update, clearCookies, callback);
		} catch (JSONException | InterruptedException e) {
			BaseApplication.i(e);
			callback.onError(0, e.getMessage());
		}
	}


	/**
	 * Appends "&v=" and the version, so url must already have a query: ".../p?id=1" with version 5
	 * becomes ".../p?id=1&v=5". Responses arrive on other threads, so the response's "profile"
	 * object is appended under profilesForUpdate's lock.
	 */
	public final void downloadProfile(final JSONArray profilesForUpdate, final AtomicInteger counter,
													 String url, long version, final ITypedCallback<JSONObject> callback) {
		final HttpRequest request = new HttpRequest(HttpMethod.GET, url + "&" + "v=" + version);
		request.setParser(new JsonResponseParser());
		request.setCallback(new RequestCallback() {
			@Override
			public void onResponse(HttpResult httpResult) {
				synchronized (profilesForUpdate) {
					final JSONObject requestedProfile = (JSONObject)httpResult.getBody();
					try {
						final JSONObject profileJson = requestedProfile.optJSONObject("profile");
						profilesForUpdate.put(profileJson);
					} catch (Exception e) {
						BaseApplication.i("profilesForUpdate.put err: " + e.getLocalizedMessage());
					}
					final int currentCounter = counter.decrementAndGet();
					// A null body reports an error after the counter is decremented; its append
					// was already skipped through the caught exception.
					if (requestedProfile == null) {
						callback.onError(0, "no data");
						return;
					}
					BaseApplication.i("currentCounter=" + currentCounter);
					callback.onSucceed(requestedProfile);
				}
			}

			@Override
			public void onFailure(Exception e) {
				final int currentCounter = counter.decrementAndGet();
				BaseApplication.i("currentCounter=" + currentCounter);
				callback.onError(-1, e.getMessage());
			}
		});
		manager.requestClient.executeAsync(request);
	}

	/**
	 * Wraps the downloads in a response-shaped object with the remote version and bloomer, so they
	 * take the applyJsonProfiles and processUpdate path of a server answer. A JSONException is
	 * only printed, and the callback is not called.
	 */
	public final void applyDownloadedProfiles(JSONObject currentResultJson,
																			final JSONArray profilesForUpdate,
													 final CompanyProfileCache update,
																			final boolean clearCookies,
																			final ITypedCallback<String> callback)  {
		try {
			currentResultJson.put("profiles", profilesForUpdate);
			if (update.applyJsonProfiles(currentResultJson)) {
				processUpdate(update, clearCookies, false, false, new ITypedCallback<String>() {
					@Override public void onSucceed(String data) {
						if (callback != null) {
							callback.onSucceed(data);
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BaseApplication.i("finish requested profiles from cdn");
	}


	/**
	 * On response the body is merged like any server answer and the key list forwarded; an empty
	 * body reports 0 and a transport failure -1.
	 */
	public synchronized void postUpdateRequest(final ITypedCallback<String> callback, final boolean clearCookies, final boolean myProfileOnly, final boolean isInternal, JSONObject jsonObject, final String... profiles){
		final HttpRequest request = new HttpRequest(HttpMethod.POST, "/phone.address2");
		request.setBody(jsonObject.toString());
		request.setStreaming(true);
		request.setParser(new JsonResponseParser());
		request.setCallback(new RequestCallback() {
			@Override
			public void onResponse(HttpResult httpResult) {
				final JSONObject json = (JSONObject)httpResult.getBody();
				if (json == null) {
					callback.onError(0, "no data");
					return;
				}
				final CompanyProfileCache update = new CompanyProfileCache(manager);

				try {
					if(update.applyJsonProfiles(json)){
						processUpdate(update, clearCookies, false, false, new ITypedCallback<String>() {
							@Override
							public void onSucceed(String data) {
								callback.onSucceed(data);
							}
						});
					}
			 	} catch (JSONException e) {
					callback.onError(0, e.getMessage());
				}
			}

			@Override
			public void onFailure(Exception e) {
				callback.onError(-1, e.getMessage());
            }
		});
		manager.requestClient.executeAsync(request);
	}

	/**
	 * With no names, every cached profile is requested with sync set to its version, or 0 when
	 * myProfileOnly asks for full copies; named profiles are added with sync 0. E.g. cache {A: 3}
	 * at version 5 with no names gives sync-since 5 and query [{name: A, sync: 3}]. A JSON error
	 * leaves a partial object.
	 */
	public JSONObject buildUpdateRequest(final String[] profiles, final boolean myProfileOnly){
		final JSONObject object = new JSONObject();
		try {
			long version = this.version;
			final JSONArray jProfiles = new JSONArray();
			if (profiles == null || profiles.length == 0) {
				for(Map.Entry<String, CompanyProfile> cp:this.profiles.entrySet()){
					final JSONObject profile = new JSONObject();
					profile.put("name", cp.getKey());
					if (!myProfileOnly) {
						profile.put("sync", cp.getValue().getVersion());
					}
					else{
						profile.put("sync", 0);
					}
					jProfiles.put(profile);
					manager.i("Req update: " +  cp.getKey() + " " + cp.getValue().getVersion() + " object.sync="+profile.get("sync"));
				}
			}

			for (String profile : profiles) {
				final JSONObject obj = new JSONObject();
				obj.put("name", profile);
				obj.put("sync", 0L);
				jProfiles.put(obj);
				manager.i("Req update: " + profile + " " + 0);
			}

			object.put("sync-since", version);
			object.put("query", jProfiles);
			object.put("me", DeviceIdentity.getDeviceKey(manager.application));
		} catch (JSONException dead) {
		}
		return object;
	}

	/**
	 * Delegates to CompanyProfile.selectDraftOrProfile with the application.
	 */
	public final JSONObject parseProfile(JSONObject orgProfile) {
		return CompanyProfile.selectDraftOrProfile(manager.application, orgProfile);
	}
}
