/*
 * Builds one OkHttp Request from a base URI, an app id, and the headers and query parameters
 * collected so far. A caller first fills headers and queryParams, then calls one of the request*
 * methods or uploadFile. Each of these resolves its path against baseUri, adds the "android" query
 * parameter in most cases, and stores the result in the request field, which getUrl reads back.
 * The three build* methods keep the same order: copy queryParams onto the URL, set the URL, attach
 * a body if there is one, then apply the headers. Resolution goes through resolveReference, which
 * handles query-only references, empty references and dot segments itself.
 */
package org.fenberex.obfuscated;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ApiRequest {
    public final URI baseUri;
    public final String appId;

    /**
     * Headers and query parameters persist on this object; nothing in the class clears them, so
     * each later build reuses every entry added before.
     */
    public HashMap<String, String> headers = new HashMap<>();
    public HashMap<String, String> queryParams = new HashMap<>();
    /**
     * Set only by requestGetCached and requestPostCached; this class itself never reads it.
     */
    public boolean useCache = false;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Holds the most recently built request; it stays null until a request* method or uploadFile
     * runs, and getUrl throws NullPointerException before then.
     */
    public Request request;

    public ApiRequest(URI uri, String appId) {
        this.baseUri = uri;
        this.appId = appId;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addQueryParams(HashMap<String, String> params) {
        queryParams.putAll(params);
    }

    public void addHeaders(HashMap<String, String> headers) {
        this.headers.putAll(headers);
    }

    /**
     * Resolves url against baseUri and adds android=appId. buildRequest then appends queryParams,
     * a JSON POST body when body is non-empty, and the headers. With a null or empty body, the
     * result is a GET.
     */
    public void requestPost(String url, String body) throws Exception {
        URI uri = resolveUri(baseUri, url);
        // The android parameter is added before buildRequest appends queryParams, so it comes
        // first in the query string.
        HttpUrl httpUrl = HttpUrl.parse(uri.toString())
                .newBuilder()
                .addQueryParameter("android", this.appId)
                .build();

        request = buildRequest(httpUrl.newBuilder(), body);

    }

    /**
     * The android parameter is added only when the resolved host differs from baseHost. For
     * example, a relative url such as /x keeps the base host, so nothing is added if baseHost
     * equals that host.
     */
    public void requestGet(String url, String baseHost) throws Exception {
        URI uri = resolveUri(baseUri, url);

        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(uri.toString()).newBuilder();

        if (!baseHost.equals(uri.getHost())) {
            httpUrlBuilder.addQueryParameter("android", this.appId);
        }
        request = buildGetRequest(httpUrlBuilder);

    }

    /**
     * Basic credentials are added only when both the user and the password are non-empty. The
     * header goes into headers, so it also stays on any request this object builds later.
     */
    public void uploadFile(String url, Pair<String, String> authData, File file) throws Exception {
        URI uri = resolveUri(baseUri, url);
        HttpUrl httpUrl = HttpUrl.parse(uri.toString())
                .newBuilder()
                .addQueryParameter("android", this.appId)
                .build();
        String basicAuth = null;
        if (!(TextUtils.isEmpty(authData.first) || TextUtils.isEmpty(authData.second))) {
            basicAuth = authData.first + ":" + authData.second;
            // NO_WRAP keeps the encoded credentials on one line, since a header value may not
            // contain a line break.
            this.addHeader("Authorization", "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
        }
        request = buildMultipartRequest(httpUrl.newBuilder(), file);

    }


    public final Request buildRequest(HttpUrl.Builder builder, String jsonBody) {
        if (!queryParams.isEmpty()) {
            for (Map.Entry<String, String> queryEntry : queryParams.entrySet()) {
                builder.addQueryParameter(queryEntry.getKey(), queryEntry.getValue());
            }
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(builder.build());

        // A null or empty body leaves the builder at its default GET method.
        if (jsonBody != null && !jsonBody.isEmpty()) {
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonBody);
            requestBuilder = requestBuilder.post(body);
        }

        // Headers go on last; header() replaces any earlier value with the same name.
        if (!headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
        }

        return requestBuilder.build();
    }

    public final Request buildMultipartRequest(HttpUrl.Builder builder, File file) {
        if (!queryParams.isEmpty()) {
            for (Map.Entry<String, String> queryEntry : queryParams.entrySet()) {
                builder.addQueryParameter(queryEntry.getKey(), queryEntry.getValue());
            }
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(builder.build());

        // A null file yields a request without a body, which OkHttp sends as a GET.
        if (file != null) {
            RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data;boundary="), file);
            // The form has one part named "file", carrying the file's own name and its whole
            // contents.
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), fileBody)
                    .build();
            requestBuilder = requestBuilder.post(body);
        }

        if (!headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
        }

        return requestBuilder.build();
    }

    public final Request buildGetRequest(HttpUrl.Builder builder) {
        if (!queryParams.isEmpty()) {
            for (Map.Entry<String, String> queryEntry : queryParams.entrySet()) {
                builder.addQueryParameter(queryEntry.getKey(), queryEntry.getValue());
            }
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(builder.build());

        if (!headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
        }

        return requestBuilder.build();
    }

    /**
     * URI.create throws IllegalArgumentException when the url string is malformed.
     */
    public static URI resolveUri(URI baseUri, String url) {
        return resolveReference(baseUri, URI.create(url));
    }

    /**
     * Differs from URI.resolve in three cases. A reference starting with "?" replaces only the
     * base query. An empty reference returns the base without its fragment. Dot segments are
     * removed afterwards on the non-query path.
     */
    public static URI resolveReference(URI baseUri, URI url) {
        if (baseUri == null) {
            throw new IllegalArgumentException("Base Uri may nor be null");
        } else if (url == null) {
            throw new IllegalArgumentException("Reference Uri may nor be null");
        } else {
            String uriString = url.toString();
            // Query-only reference: for example, base h/a?x=1 with ?y=2 gives h/a?y=2. This branch
            // skips normalizePath.
            if (uriString.startsWith("?")) {
                return resolveQueryUri(baseUri, url);
            } else {
                // True only for an empty reference. "#" is resolved in its place, which keeps the
                // base's path and query, and everything from '#' is then cut off.
                boolean noFragment = uriString.length() == 0;
                URI resolvedUri = baseUri.resolve(noFragment ? URI.create("#") : url);
                if (noFragment) {
                    String resolvedUriString = resolvedUri.toString();
                    resolvedUri = URI.create(resolvedUriString.substring(0, resolvedUriString.indexOf('#')));
                }

                return normalizePath(resolvedUri);
            }
        }
    }

    public static URI resolveQueryUri(URI baseUri, URI url) {
        String uriString = baseUri.toString();
        int queryIndex = uriString.indexOf('?');
        String baseUriString = queryIndex > -1 ? uriString.substring(0, uriString.indexOf('?')) : uriString;
        return URI.create(baseUriString + url.toString());
    }

    /**
     * Runs only when the raw path contains "/.". Empty and "." segments are dropped, and each ".."
     * removes the previous segment; extra ".." at the root is ignored. Example: /a/./b/../c
     * becomes /a/c, and /../x becomes /x. A trailing slash is lost, and a segment such as
     * ".hidden" passes through unchanged.
     */
    public static URI normalizePath(URI uri) {
        String path = uri.getRawPath();
        if (path != null && path.contains("/.")) {
            String[] pathSegments = path.split("/");
            Stack<String> pathStack = new Stack();

            for (int i = 0; i < pathSegments.length; ++i) {
                if (pathSegments[i].length() != 0 && !".".equals(pathSegments[i])) {
                    if ("..".equals(pathSegments[i])) {
                        if (!pathStack.isEmpty()) {
                            pathStack.pop();
                        }
                    } else {
                        pathStack.push(pathSegments[i]);
                    }
                }
            }

            StringBuilder normalizedPathPart = new StringBuilder();
            for (String segment : pathStack) {
                normalizedPathPart.append('/');
                normalizedPathPart.append(segment);
            }

            try {
                // The raw (still escaped) parts are joined as they are, so escaped reserved
                // characters such as %26 or %2F keep their meaning.
                return new URI(uri.getScheme() + "://" + uri.getRawAuthority() + normalizedPathPart
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                        + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()));
            } catch (URISyntaxException ex) {
                // Rethrown unchecked, so callers of resolveUri need no checked handling.
                throw new IllegalArgumentException(ex);
            }
        } else {
            return uri;
        }
    }



    /**
     * Same steps as requestGet, except that useCache is recorded first.
     */
    public void requestGetCached(String path, boolean useCache, String baseUriHost) {
        this.useCache = useCache;
        URI uri = resolveUri(baseUri, path);

        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(uri.toString()).newBuilder();
        if (!baseUriHost.equals(uri.getHost())) {
            httpUrlBuilder.addQueryParameter("android", this.appId);
        }

        request = buildGetRequest(httpUrlBuilder);
    }

    public HttpUrl getUrl() {
        return request.url();
    }

    /**
     * Uses uri exactly as given: it is not resolved against baseUri and dot segments are not
     * removed.
     */
    public void requestWithBody(URI uri, String body) throws Exception {

        HttpUrl httpUrl = HttpUrl.parse(uri.toString()).newBuilder()
                .addQueryParameter("android", this.appId)
                .build();

        request = buildRequest(httpUrl.newBuilder(), body);

    }

    /**
     * Like requestPost, but useCache is recorded first; the android parameter is added in every
     * case.
     */
    public void requestPostCached(String url, String body, boolean useCache, String baseUriHost) throws Exception {
        this.useCache = useCache;

        URI uri = resolveUri(baseUri, url);
        HttpUrl httpUrl = HttpUrl.parse(uri.toString())
                .newBuilder()
                .addQueryParameter("android", this.appId)
                .build();

        request = buildRequest(httpUrl.newBuilder(), body);
    }

    /**
     * Builds a GET from uri unchanged, with no baseUri resolution and no android parameter;
     * queryParams and headers still apply.
     */
    public void requestUri(URI uri) throws Exception {
        this.request = buildGetRequest(HttpUrl.parse(uri.toString()).newBuilder());
    }

}
