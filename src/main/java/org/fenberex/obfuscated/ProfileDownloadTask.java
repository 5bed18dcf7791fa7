/*
 * Downloads one profile from a full URL on the manager's executor and merges the response's
 * "profile" object into the shared cache through a temporary cache; ProfileDownloadCallback then
 * reports the result by name.
 */
package org.fenberex.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class ProfileDownloadTask implements Runnable {

    /**
     * Value of the URL's "profile" query parameter, used to find the result after the merge; null
     * when the URL has none.
     */
    public final String profile;
    public final String url;
    public final CompanyProfileCache cache;
    public final ITypedCallback callback;

    public ProfileDownloadTask(CompanyProfileCache cache, String profile, String url, ITypedCallback callback) {
        this.cache = cache;
        this.profile = profile;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        cache.manager.i("checking " + profile);
        cache.manager.i("start downloadUrl for profile " + profile);

        final HttpRequest httpRequest = new HttpRequest(HttpMethod.GET, url);

        httpRequest.setAllowCache(false);
        httpRequest.setParser(new JsonResponseParser());
        // Blocks the executor thread until the response arrives; a missing response, body or
        // "profile" member ends the task with no retry and without calling the callback.
        HttpResult result = cache.manager.requestClient.executeRequest(httpRequest);
        JSONObject tmp = result == null ? null : (JSONObject) result.getBody();
        cache.manager.i("end downloadUrl for profile " + profile);
        if (tmp != null) {
            JSONObject profileObj = tmp.optJSONObject("profile");
            if (profileObj != null) {
                final CompanyProfileCache update = new CompanyProfileCache(cache.manager);
                try {
                    // Only the "profile" member is applied, read by applyJsonProfiles as one
                    // profile or, if it holds one, as its own "profiles" array.
                    if (update.applyJsonProfiles(profileObj)) {
                        ProfileDownloadCallback wrappedCallback = new ProfileDownloadCallback(this);
                        cache.processUpdate(update, false, false, false, wrappedCallback);
                    } else {
                        cache.manager.i("failed to parse loaded " + profile);
                    }
                } catch (JSONException e) {
                    cache.manager.e(e);
                }
            }
        } else {
            cache.manager.e("failed to load " + profile);
        }
        cache.manager.i("done with " + profile);
    }
}
