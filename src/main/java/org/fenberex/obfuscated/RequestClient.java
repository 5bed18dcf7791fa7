/*
 * Turns HttpRequest descriptions into ApiRequest objects and runs them on a shared OkHttpClient,
 * either synchronously or with callbacks. buildRequest maps the method, path, file and cache flag
 * onto the matching ApiRequest call. The client then executes it, and parseResponse wraps the
 * HttpResponse into an HttpResult using the request's parser. The instance comes from getInstance,
 * and every constructor call reassigns the static httpClient.
 */
package org.fenberex.obfuscated;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.netconnection.OkHttpClient;

public class RequestClient {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    public static volatile RequestClient instance;

    public static OkHttpClient httpClient;

    public Context context;

    public static Object instanceLock = new Object();

    public RequestClient(Context context){
        this.context = context;
        // A static field written by each instance: every RequestClient construction replaces the
        // client that all instances use.
        httpClient = OkHttpClient.getInstance(context);
    }

    /**
     * With no response the result has status -1, empty headers, a null body and an empty url. The
     * url field holds the response URL. A non-null parser result replaces the raw
     * body.
     */
    public final HttpResult parseResponse(HttpResponse response, ResponseParser<?> parser) throws JSONException {
        if (response == null) {
            return new HttpResult(-1, new HashMap<>(), null, "");
        } else {
            Object responseBody = null;
            if (parser != null){
                responseBody = parser.parse(response);
            }
            if (responseBody != null){
                return new HttpResult(response.getCode(), response.getHeaders(), responseBody, response.getUrl().toString());
            } else {
                return new HttpResult(response.getCode(), response.getHeaders(), response.getBody(), response.getUrl().toString());
            }
        }
    }

    public HttpResult executeRequest(HttpRequest request){
        ApiRequest apiRequest = buildRequest(request);
        HttpResponse response = httpClient.execute(apiRequest);
        // Stays null when the parser throws JSONException. If httpClient.execute yields no
        // response, parseResponse still gives the -1 result rather than null.
        HttpResult result = null;
        try {
            result = parseResponse(response, request.getParser());
        } catch (JSONException e) {
            BaseApplication.i("get sync response ex="+e.getMessage());
        }
        return result;
    }

    public HttpResult executeTask(HttpRequest request){
        HttpResult result = null;
        // Any exception from building, executeOrThrow or parsing is logged and turned into a null
        // result. Callers therefore cannot tell a transport failure from a parse error.
        try {
            ApiRequest apiRequest = buildRequest(request);
            HttpResponse response = httpClient.executeOrThrow(apiRequest);
            result = parseResponse(response, request.getParser());
            return result;
        } catch (Exception e){
            BaseApplication.i("sync task e="+e.getMessage());
            return null;
        }
    }

    /**
     * Only POST requests are sent; any other method is ignored. Parse errors and transport
     * failures reach the request callback's onFailure.
     */
    public void postAsync(final HttpRequest request){
        ApiRequest apiRequest = buildRequest(request);
        try {
            if (request.getMethod() == HttpMethod.POST) {
                httpClient.executeAsync(apiRequest, new ResponseCallback() {
                    @Override
                    public void onSuccess(HttpResponse response) {
                        try {
                            HttpResult result = parseResponse(response, request.getParser());
                            request.getCallback().onResponse(result);
                        } catch (JSONException e) {
                            BaseApplication.i("async task response e=" + e.getMessage());
                            request.getCallback().onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        BaseApplication.i("async task failure e=" + e.getMessage());
                        request.getCallback().onFailure(e);
                    }
                });
            }
        } catch (Exception e){
            BaseApplication.i("async task create request e=" + e.getMessage());
        }
    }

    public void executeAsync(final HttpRequest request){
        ApiRequest apiRequest = buildRequest(request);
        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                try {
                    HttpResult result = parseResponse(response, request.getParser());
                    // onResponse runs inside the try, so an exception thrown by the caller's own
                    // onResponse is caught below and sent to onFailure of the same callback. A
                    // callback can thus receive both calls.
                    request.getCallback().onResponse(result);
                } catch (JSONException e) {
                    // Both failures are rewrapped as a plain Exception with the status code in the
                    // message, e.g. "Response code=500 e.msg=...". The original exception is not
                    // attached as the cause.
                    request
                            .getCallback()
                            .onFailure(new Exception("Response code="+response.getCode()+"run json task response e.msg="+e.getMessage()));
                } catch (Exception e) {
                    request
                            .getCallback()
                            .onFailure(new Exception("Response code="+response.getCode()+" e.msg="+e.getMessage()));
                }
            }

            @Override
            public void onFailure(Exception e) {
                request.getCallback().onFailure(e);
            }
        };
        // Unlike postAsync, there is no method check or surrounding try here. Every method is
        // sent, and anything executeAsyncUnchecked throws propagates to the caller.
        httpClient.executeAsyncUnchecked(apiRequest, callback);
    }

    public static RequestClient getInstance(Context context){
        // Double-checked locking: the unlocked check skips the lock once an instance exists. The
        // second check inside the lock stops two threads that both saw null from each building
        // one. Only the first caller's context is kept; later contexts are ignored.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new RequestClient(context);
                }
            }
        }
        return instance;
    }

    public final ApiRequest buildRequest(HttpRequest request) {
        ApiRequest apiRequest = new ApiRequest(httpClient.getBaseUri(), BaseApplication.getPackageForNetwork(context));

        // Empty maps are skipped, so nothing is added when no headers or query parameters were
        // set.
        if (!request.getHeaders().isEmpty()){
            apiRequest.addHeaders(request.getHeaders());
        }
        if (!request.getQueryParams().isEmpty()) {
            apiRequest.addQueryParams(request.getQueryParams());
        }

        try {
            // Only POST and GET are handled; for any other method, none of the request calls below
            // is made on the ApiRequest.
            switch (request.getMethod()) {
                case POST:
                    if (request.getPath() != null) {
                        // A POST with a file becomes an upload on the separate upload client, and
                        // the body and cache flag are ignored.
                        if (request.getFile() != null){
                            apiRequest.uploadFile(request.getPath(), httpClient.getCredentials(), request.getFile());
                        } else {
                            if (request.getAllowCache() != null) {
                                apiRequest.requestPostCached(request.getPath(), request.getBody(), request.getAllowCache(), getServerHost());
                            } else {
                                apiRequest.requestPost(request.getPath(), request.getBody());
                            }
                        }
                    } else {
                        // With no path, the request's URI is used, and the body goes to
                        // requestWithBody.
                        apiRequest.requestWithBody(request.getUri(), request.getBody());
                    }
                    break;
                case GET:
                    if (request.getPath() != null) {
                        if (request.getAllowCache() != null) {
                            apiRequest.requestGetCached(request.getPath(), request.getAllowCache(), getServerHost());
                        } else {
                            apiRequest.requestGet(request.getPath(), getServerHost());
                        }
                    } else {
                        apiRequest.requestUri(request.getUri());
                    }
                    break;
            }
        } catch (Exception e){
            // Failures while setting up are only logged. The partly set up ApiRequest is still
            // returned, and the caller executes it.
            BaseApplication.i("create post request e=" + e.getMessage());
        }

        return apiRequest;
    }

    public final String getServerHost(){
        return RestClientConfiguration.getGAServerHost(context);
    }
}
