package org.fenberex.dialmyapp.netconnection;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.brotli.BrotliInterceptor;
import okhttp3.logging.HttpLoggingInterceptor;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.rest.NetClient;
import org.fenberex.obfuscated.ApiRequest;
import org.fenberex.obfuscated.HeaderInterceptor;
import org.fenberex.obfuscated.ResponseCallback;
import org.fenberex.obfuscated.HttpResponse;
import org.fenberex.obfuscated.ResponseInterceptor;
import org.fenberex.obfuscated.ServiceException;

/**
 * NetClient backed by a single okhttp3 client that every instance shares.
 */
public class OkHttpClient extends NetClient {
    public class HttpLogger implements HttpLoggingInterceptor.Logger {
        @Override
        public void log(String message) {
            BaseApplication.i("OkHttpClient: " + message);
        }
    }

    /**
     * Static field: each constructor call rebuilds the client and replaces it for all instances.
     */
    public static okhttp3.OkHttpClient httpClient;
    public static volatile OkHttpClient instance;
    public static Object lock = new Object();

    public OkHttpClient(Context context) {
        super(context, "OkHttpClient");
        initBaseUrl();
        initHttpClient();
    }

    public final void initBaseUrl() {
        String host = RestClientConfiguration.getAPIServerHost(application.getPreferences());
        String protocol = "https://";
        baseUri = URI.create(protocol + host);
    }

    /**
     * Application interceptors run in the order they are added. The logging interceptor, added
     * last, sees the request after the header interceptor has run and the response before the
     * earlier interceptors handle it. The pool keeps up to 20 idle connections for 5 minutes.
     */
    public final void initHttpClient() {
        okhttp3.OkHttpClient.Builder okClientBuilder = new okhttp3.OkHttpClient.Builder()
                .addInterceptor(BrotliInterceptor.INSTANCE)
                .addInterceptor(new ResponseInterceptor())
                .connectionPool(new ConnectionPool(20, 5, TimeUnit.MINUTES))
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
        ;

        okClientBuilder.addInterceptor(new HeaderInterceptor(getUserAgent(), application.getPackageName(), null));

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLogger());
        // BODY level writes full request and response bodies to the app log.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        okClientBuilder.addInterceptor(logging);
        okClientBuilder.eventListener(new EventListener() {
            @Override
            public void connectionAcquired(Call call, Connection connection) {
                super.connectionAcquired(call, connection);
                BaseApplication.i("connectionAcquired: " +
                        connection + " hash:" + System.identityHashCode(connection));
            }
        });


        // The custom socket factory is used only when a factory is present and the first trust
        // manager is non-null. Otherwise OkHttp's platform default stays in place.
        final Pair<SSLSocketFactory, TrustManager[]> sslFactoryAndTrust = getSslFactoryAndTrust();
        if (sslFactoryAndTrust != null && sslFactoryAndTrust.first != null) {
            final X509TrustManager trustManager = (X509TrustManager) sslFactoryAndTrust.second[0];
            if (trustManager != null) {
                okClientBuilder.sslSocketFactory(sslFactoryAndTrust.first, trustManager);
            }
        }

        // "**." matches the domain and subdomains at any depth. A connection passes when any
        // certificate in the chain matches either hash. Hosts that don't match the pattern are not
        // pinned.
        final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("**.pinned-host.example", "sha256/hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=")
                .add("**.pinned-host.example", "sha256/i7WTqTvh0OioIruIfFR4kMPnBqrS2rdiVPl/s2uC/CY=")
                .build();
        okClientBuilder.certificatePinner(certificatePinner);

        httpClient = okClientBuilder.build();
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads. Only the first caller's context is used.
     */
    public static OkHttpClient getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new OkHttpClient(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns an HttpResponse only for 2xx. A 503 on a request with useCache throws ServiceException,
     * which is logged and rethrown. Other statuses and exceptions return null. Codes 301-399 are
     * reported only when DMA_SHOULD_REPORT_REDIRECTS is set, and 300 falls into no branch.
     */
    @Override
    public HttpResponse executeOrThrow(final ApiRequest apiRequest) throws Exception {
        try (Response response = httpClient.newCall(apiRequest.request).execute()) {
            if (response.isSuccessful()) {
                return createResponse(response);
            }

            int code = response.code();
            HttpUrl url = apiRequest.request.url();

            if (isServiceUnavailable(code) && apiRequest.useCache) {
                String errString = "Error while processing : " + url;
                BaseApplication.e(errString);
                throw new ServiceException(errString);
            } else if (code >= 400) {
                BaseApplication.e(url + " responseCode=" + code);
                if(isReportableUrl(url))
                    e(url + " responseCode=" + code);
            } else if (code > 300) {
                BaseApplication.e(url + " responseCode=" + code);
                if(isReportableUrl(url) && application.getPreferences()
                        .getBoolean("DMA_SHOULD_REPORT_REDIRECTS", false))
                    e(url + " responseCode=" + code);
            }
        } catch (ServiceException ex) {
            HttpUrl url = apiRequest.request.url();
            BaseApplication.e(url + " e=" + ex.getMessage(), ex);
            if(isReportableUrl(url))
                e(url + " e=" + ex.getMessage(), ex);
            throw ex;

        } catch (Exception ex) {
            HttpUrl url = apiRequest.request.url();
            BaseApplication.e(url + " e=" + ex.getMessage(), ex);
            if(isReportableUrl(url))
               e(url + " e=" + ex.getMessage(), ex);
        }
        return null;
    }

    public final boolean isServiceUnavailable(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_UNAVAILABLE;
    }

    /**
     * JSON bodies are read fully into a String, while other types are passed on as a stream. A
     * missing content-type gives an HttpResponse with a null body. Any exception returns null.
     */
    public final HttpResponse createResponse(Response response) throws IOException {
        try {
            if (response.headers().get("content-type") == null) {
                logErrorResponse(response.code(), "no content");
                return new HttpResponse(response.headers(), response.code(), (String) null, response.request().url());
            }

            HttpResponse res;
            if (response.headers().get("content-type").contains("application/json")) {
                String body = "";
                if (response.body() != null) {
                    body = response.body().string();
                }

                res = new HttpResponse(response.headers(), response.code(), body, response.request().url());
            } else {
                InputStream body = response.body().byteStream();
                res = new HttpResponse(response.headers(), response.code(), body, response.request().url());
            }
            return res;
        } catch (Exception e) {
            BaseApplication.e("createResponse exception=" + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Transport failures reach callback.onFailure, and so does a 503 on a request with useCache,
     * as a ServiceException. Other non-success responses are logged and closed without calling the
     * callback.
     */
    @Override
    public void executeAsync(final ApiRequest apiRequest, final ResponseCallback callback) {
        httpClient.newCall(apiRequest.request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                HttpUrl url = call.request().url();
                BaseApplication.e(url + " e=" + e.getMessage(), e);
                if(isReportableUrl(url))
                   e(url + " e=" + e.getMessage(), e);

                callback.onFailure(e);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    int code = response.code();
                    HttpUrl url = apiRequest.request.url();

                    if (isServiceUnavailable(code) && apiRequest.useCache) {
                        String errString = "Error while processing : " + url;
                        BaseApplication.e(errString);
                        callback.onFailure(new ServiceException(errString));
                    } else if (code >= 400) {
                        BaseApplication.e(url + " responseCode=" + code);
                        if(isReportableUrl(url))
                            e(url + " responseCode=" + code);
                    } else if (code > 300) {
                        BaseApplication.e(url + " responseCode=" + code);
                        if(isReportableUrl(url) && application.getPreferences()
                                .getBoolean("DMA_SHOULD_REPORT_REDIRECTS", false))
                            e(url + " responseCode=" + code);
                    }
                    response.close();
                } else {
                    HttpResponse result = createResponse(response);
                    response.close();
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Non-success responses are still delivered through onSuccess. Only transport failures reach
     * onFailure, wrapped with the URL.
     */
    public void executeAsyncUnchecked(final ApiRequest apiRequest, final ResponseCallback callback) {
        httpClient.newCall(apiRequest.request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {

                Exception ex = new Exception("Exception in request " + call.request().url() + " e.msg=" + e.getMessage());
                BaseApplication.e(ex.getMessage());
                callback.onFailure(ex);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                HttpResponse resp = createResponse(response);
                if(response.isSuccessful()){
                    response.close();
                    callback.onSuccess(resp);
                }
                else{
                    logErrorResponse(response.code(), resp == null ? null : resp.getBody());
                    response.close();
                    callback.onSuccess(resp);
                }
            }
        });
    }

    /**
     * Returns the built HttpResponse for any status and null only on an exception. Non-success codes
     * other than 304 also log their body.
     */
    public HttpResponse execute(final ApiRequest apiRequest) {
        try (Response response = httpClient.newCall(apiRequest.request).execute()) {
            HttpResponse r = createResponse(response);
            if (!response.isSuccessful()) {
                // 304 Not Modified is returned as is
                if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED)
                    return r;
                logErrorResponse(response.code(), r.getBody());
            }
            return r;
        } catch (Exception e) {
            BaseApplication.e(apiRequest.getUrl() + " e=" + e.getMessage());
            if(isReportableUrl(apiRequest.getUrl()))
               e(apiRequest.getUrl() + " e=" + e.getMessage(), e);
            return null;
        }
    }

    public void logErrorResponse(int code, String body) {
        BaseApplication.e("code: " + code + "\n" + body);
    }

    /**
     * Failures for URLs with no host or for the GA server host are kept out of logError reporting.
     */
    public final boolean isReportableUrl(HttpUrl url){
        return  (url != null && !url.host().isEmpty() &&
                !url.host().equals(RestClientConfiguration.getGAServerHost(application)));
    }
}
