/*
 * Asks phone.check about one profile name on the manager's executor, merges the answer into the
 * shared cache through a temporary cache, and lets PhoneCheckCallback report the result.
 */
package org.fenberex.obfuscated;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class PhoneCheckTask implements Runnable {

	public final CompanyProfileCache cache;
	public final String profile;
	public final ITypedCallback callback;

	public PhoneCheckTask(CompanyProfileCache cache, String profile, ITypedCallback cb) {
		this.cache = cache;
		this.profile = profile;
		this.callback = cb;
	}

	@Override
	public void run() {
		// The name is sent as given, while loadPhoneWithRetry sends a SHA-256 hash of a number.
		String url = "/phone.check?profile=" + URLEncoder.encode(profile);

		cache.manager.i("checking " + profile);
		cache.manager.i("start downloadUrl for profile " + profile);

		final HttpRequest httpRequest = new HttpRequest(HttpMethod.GET, url);

		httpRequest.setAllowCache(false);
		httpRequest.setParser(new JsonResponseParser());
		// Blocks the executor thread until the response arrives; a missing response or body is
		// logged with no retry, and the callback never runs.
		HttpResult result = cache.manager.requestClient.executeRequest(httpRequest);
		JSONObject tmp = result == null ? null : (JSONObject) result.getBody();

		cache.manager.i("end downloadUrl for profile " + profile);

		if (tmp != null) {
			final CompanyProfileCache update = new CompanyProfileCache(cache.manager);
			try {
				if (update.applyJsonProfiles(tmp)) {
                    PhoneCheckCallback wrappedCallback = new PhoneCheckCallback(this);
                    cache.processUpdate(update, false, false, false, wrappedCallback);
				} else {
					cache.manager.i("failed to parse loaded " + profile);
				}
			} catch (JSONException e) {
				cache.manager.e(e);
			}
		} else {
			cache.manager.e("failed to load " + profile);
		}
		cache.manager.i("done with " + profile);
	}
}
