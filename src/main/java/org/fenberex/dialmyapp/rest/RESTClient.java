/*
 * Builds and runs HTTP requests against the SDK's API host, resolving relative paths against a
 * base URI chosen once in the constructor. Getter methods pass through execute to
 * newRequestForHost, which resolves the path, adds the app's package name as the "android"
 * parameter unless the host is the analytics server, and runs the Request. Request receives this
 * client as a collaborator, which is how error logging is forwarded to analytics. Static helpers
 * resolve and normalize URIs so that query-only, empty and dot-segment references work.
 * getUserAgent composes the client's identity string from configuration, version data and device
 * build fields.
 */
package org.fenberex.dialmyapp.rest;

import android.content.Context;
import android.os.Build;

import sdk.core.internal.config.SdkFlags;
import sdk.core.internal.http.BytesResponseHandler;
import sdk.core.internal.http.Request;
import sdk.core.internal.http.ResponseHandler;
import sdk.core.internal.http.StreamResponseHandler;
import sdk.core.internal.util.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Stack;

import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.DiscoverableSubsystem;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.GAManager;

public class RESTClient extends DiscoverableSubsystem {

    /**
     * Not assigned in this class. It must be set before getUserAgent runs, which dereferences it.
     */
    public DiscoveryManager discoveryManager;

    public URI baseUri;

    public RESTClient(final Context context) {

        super(context, "RESTClient");

        super.application.getConfiguration();
        boolean useHTTPS = super.application.getPreferences().getBoolean("DMA_USE_HTTPS_REST", SdkFlags.useHttpsRest);

        //force https for Android >= 9
        useHTTPS = useHTTPS || ((super.application.getPreferences().getBoolean("DMA_USE_HTTPS_REST_ANDROID9", SdkFlags.useHttpsRestOnAndroid9) && (Build.VERSION.SDK_INT >= 28)));
        this.baseUri = URI.create((useHTTPS ? "https://" : "http://") + RestClientConfiguration.getAPIServerHost(super.application.getPreferences()));
    }

    public ByteArrayInputStream getStream(final String url, final boolean enableHttpXMLPathOnly) {
        // The cast relies on StreamResponseHandler producing a ByteArrayInputStream. Passing true
        // for enableHttpXMLPathOnly is the only way to set that flag apart from calling execute
        // directly.
        return (ByteArrayInputStream) this.execute(Request.Method.GET, url, new StreamResponseHandler(), enableHttpXMLPathOnly);
    }

    public final <T> T executeRequest(final Request.Method method, final String uri, final ResponseHandler<T> handler) {
        return this.execute(method, uri, handler, false);
    }

    @Override
    public void e(final String message, final Throwable throwable) {
        super.e(message, throwable);

        // Both error overloads log through the superclass and also send the message to analytics
        // as "rest_client_error".
        GAManager.trackEvent(super.application, "rest_client_error", message);
    }

    @Override
    public String getMyPackage() {
        return super.application.getPackageName();
    }

    public byte[] getBytes(final String uri) {
        return (byte[]) this.executeRequest(Request.Method.GET, uri, new BytesResponseHandler());
    }

    public final <T> T execute(final Request.Method method, final String uri, final ResponseHandler<T> handler, boolean enableHttpXMLPathOnly) {
        return this.newRequestForHost(method, uri, handler, enableHttpXMLPathOnly).execute();
    }

    public <T> T get(final String uri, final ResponseHandler<T> handler) {
        return this.executeRequest(Request.Method.GET, uri, handler);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void e(final String message) {
        super.e(message);

        GAManager.trackEvent(super.application, "rest_client_error", message);
    }

    public static URI replaceQuery(final URI uri, final URI ref) {
        String oldUriStr = uri.toString();
        if (oldUriStr.indexOf('?') > -1) {
            oldUriStr = oldUriStr.substring(0, oldUriStr.indexOf('?'));
        }
        return URI.create(oldUriStr + ref.toString());
    }

    public <T> Request<T> newRequest(final Request.Method method, final String uri, final ResponseHandler<T> handler) {
        // Unlike newRequestForHost, this always adds the package parameter, even for the analytics
        // host.
        final Request<T> request = new Request<T>(method, resolve(this.baseUri, uri), handler, this);
        final String packageName = super.application.getPackageName();
        request.addParameter("android", packageName);
        return request;
    }

    public <T> Request<T> newRequestForHost(final Request.Method method, final String uri, final ResponseHandler<T> handler, boolean enableHttpXMLPathOnly) {
        final Request<T> request = new Request<T>(method, resolve(this.baseUri, uri), handler, this, enableHttpXMLPathOnly);

        // Compares the resolved host, so an absolute URI pointing at the analytics server skips
        // the "android" parameter.
        if (!RestClientConfiguration.getGAServerHost(super.application).equals(request.getUri().getHost())) {
            final String packageName = super.application.getPackageName();
            request.addParameter("android", packageName);
        }
        return request;
    }

    public <T> Request<T> newRequestForUri(final Request.Method method, final URI uri, final ResponseHandler<T> handler) {
        // Takes the URI as given, with no resolution against baseUri and no added parameter.
        return new Request<T>(method, uri, handler, this);
    }

    public static URI resolve(final URI baseUri, final String reference) {
        return resolve(baseUri, URI.create(reference));
    }

    public static URI resolve(final URI baseUri, final URI reference) {
        if (baseUri == null) {
            throw new IllegalArgumentException("Base URI may nor be null");
        }
        if (reference == null) {
            throw new IllegalArgumentException("Reference URI may nor be null");
        }
        final String refString = reference.toString();
        // A query-only reference keeps the base path and replaces only its query, through
        // replaceQuery.
        if (refString.startsWith("?")) {
            return replaceQuery(baseUri, reference);
        }
        boolean emptyReference = refString.length() == 0;

        URI resolved = baseUri.resolve(emptyReference ? URI.create("#") : reference);
        if (emptyReference) {
            final String resolvedString = resolved.toString();
            resolved = URI.create(resolvedString.substring(0, resolvedString.indexOf('#')));
        }

        return normalize(resolved);
    }

    public static URI normalize(final URI uri) {
        final String str = uri.getRawPath();
        // Paths with no "/." segment are returned unchanged, so the stack rebuild runs only when a
        // "." or ".." segment may be present.
        if ((str == null) || (str.indexOf("/.") == -1)) {
            return uri;
        }

        final String[] arr = str.split("/");
        final Stack<String> stack = new Stack<String>();
        // Empty and "." segments are dropped, and ".." pops the previous segment, or is ignored at
        // the root. For example, "/a/./b/../c" splits into "", "a", ".", "b", "..", "c" and leaves
        // "/a/c". Because empty segments vanish, a trailing slash is lost: "/a/./" becomes "/a".
        for (int i = 0; i < arr.length; ++i) {
            if ((arr[i].length() == 0) || (".".equals(arr[i]))) {
                continue;
            } else if ("..".equals(arr[i])) {
                if (!stack.isEmpty()) {
                    stack.pop();
                }
            } else {
                stack.push(arr[i]);
            }
        }

        final StringBuilder newPath = new StringBuilder();
        for (final String el : stack) {
            newPath.append('/').append(el);
        }

        try {
            // Reassembles the URI from raw components so that percent-encoding in the authority,
            // query and fragment is kept as it was.
            return new URI(uri.getScheme() + "://" + uri.getRawAuthority() + newPath
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()));
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getUserAgent() {
        final IConfiguration configuration = super.application.getConfiguration();
        // Produces, for example, "<prefix>.DMA/<versionName>:<versionCode> (Linux; U; Android
        // <release>; <model> Build/<id>) <connection>; dmaPackage <package>". With no
        // configuration the prefix and its dot are omitted.
        String userAgent = (configuration == null) ? "" : (configuration.getUserAgentStringPrefix(super.application) + '.');
        userAgent = userAgent + "DMA/" + this.discoveryManager.getVersionName() + ':' + this.discoveryManager.getVersionCode();

        userAgent = userAgent + " (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
        userAgent += " " + NetworkUtils.getConnectionType(super.application) + "; dmaPackage " + super.application.getPackageName();
        i("UserAgent=" + userAgent);
        return userAgent;
    }
}
