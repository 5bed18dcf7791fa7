package org.fenberex.obfuscated;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Logs each call's outcome: status code, URL and time taken. The response passes on unchanged.
 */
public class ResponseInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long started = System.nanoTime();
        Response response = chain.proceed(request);
        long tookMs = (System.nanoTime() - started) / 1000000L;
        BaseApplication.i("response " + response.code() + " " + request.method() + " " + request.url() + " in " + tookMs + " ms");
        return response;
    }
}
