package org.fenberex.obfuscated;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts the SDK's User-Agent and the app's package name (as X-Requested-With, the header Android's
 * WebView sends the package in) on every request, plus any extra headers given. Headers the request
 * already carries are kept.
 */
public class HeaderInterceptor implements Interceptor {
    public final String userAgent;
    public final String packageName;
    public final Map<String, String> extraHeaders;

    public HeaderInterceptor(String userAgent, String packageName, Map<String, String> extraHeaders) {
        this.userAgent = userAgent;
        this.packageName = packageName;
        this.extraHeaders = extraHeaders;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        if (userAgent != null && request.header("User-Agent") == null) {
            builder.header("User-Agent", userAgent);
        }
        if (packageName != null && request.header("X-Requested-With") == null) {
            builder.header("X-Requested-With", packageName);
        }
        if (extraHeaders != null) {
            for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                if (request.header(entry.getKey()) == null) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        return chain.proceed(builder.build());
    }
}
