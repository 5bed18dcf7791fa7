/*
 * Wraps a shared HTTP client for the app's subsystems. buildRequest turns a RequestData into a
 * ClientRequest according to its method, path, body and authorized flag. The request is then sent
 * in one of four ways: synchronously, asynchronously with an OkHttp Callback, through a
 * ResponseHandler, or blocking. toResponse turns each reply into a ResponseData, using the
 * request's parser when it gives a result. getInstance keeps a single instance behind
 * double-checked locking, while the static httpClient is replaced by every constructor call.
 */
package org.fenberex.dialmyapp.netconnection;

import android.content.Context;

import sdk.core.internal.http.ClientRequest;
import sdk.core.internal.http.HttpResponse;
import sdk.core.internal.http.ResponseHandler;
import sdk.core.internal.http.parser.ResponseParser;
import sdk.core.internal.request.RequestData;
import sdk.core.internal.request.RequestMethod;
import sdk.core.internal.request.ResponseData;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoverableSubsystem;

public class NetConnection extends DiscoverableSubsystem {

    /**
     * volatile is required for the double-checked locking in getInstance, so other threads see a
     * fully constructed object.
     */
    public static volatile NetConnection instance = null;

    public static Object instanceLock = new Object();

    /**
     * Static and shared by every instance; each constructor call replaces it.
     */
    public static OkHttpClient httpClient;

    public NetConnection(Context context) {
        super(context, "NetConnection");
        httpClient = OkHttpClient.a(context);
    }

    /**
     * Forwards to con.toResponse; the anonymous callbacks below call it with NetConnection.this.
     */
    public static ResponseData toResponseFor(NetConnection con, HttpResponse response, ResponseParser jsonTask) throws JSONException {
        return con.toResponse(response, jsonTask);
    }

    /**
     * Only a JSONException from parsing is caught and turned into null; any other exception
     * reaches the caller.
     */
    public ResponseData sendSyncRequest(RequestData requestData) {
        ClientRequest clientRequest = buildRequest(requestData);
        HttpResponse httpResponse = httpClient.a(clientRequest);
        try {
            return toResponse(httpResponse, requestData.getParser());
        } catch (JSONException e) {
            BaseApplication.i("get sync response ex=" + e.getMessage());
        }
        return null;
    }

    public void sendAsyncRequest(final RequestData requestData) {

        // create request
        final ClientRequest clientRequest = buildRequest(requestData);

        // Catches failures while setting up and dispatching the call; later transport and parse
        // failures arrive through the Callback. For any method other than POST, nothing is sent
        // and the request's callback is never called.
        try {

            // create response callback
            Callback responseCallback = new Callback() {
                // Transport failures reach the request's callback.
                @Override
                public void onFailure(Call call, IOException e) {
                    BaseApplication.i("async task failure e=" + e.getMessage());
                    requestData.getCallback().onFailure(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read once into a string, because an OkHttp response body can be
                    // consumed only once. A missing body becomes "".
                    String bodyString = response.body() != null ? response.body().string() : "";
                    // create copy object
                    HttpResponse httpResponseCopy = new HttpResponse(response.headers(), response.code(), bodyString, response.request().url());

                    try {
                        // A parse failure reaches the callback as a failure.
                        ResponseData responseData = toResponseFor(NetConnection.this, httpResponseCopy, requestData.getParser());
                        requestData.getCallback().onResponse(responseData);
                    } catch (JSONException e) {
                        BaseApplication.i("async task response e=" + e.getMessage());
                        requestData.getCallback().onFailure(e);
                    }
                }
            };

            // execute request; only POST requests are sent here
            if (requestData.getMethod() == RequestMethod.POST)
                httpClient.a(clientRequest, responseCallback);

        } catch(Exception ex) {
            BaseApplication.i("async task create request e=" + ex.getMessage());
        }

    }

    //use callback
    public void sendCallbackRequest(final RequestData requestData) {

        // create request
        final ClientRequest clientRequest = buildRequest(requestData);

        // Unlike sendAsyncRequest, a parse failure here reaches the caller as onResponse(null),
        // not onFailure, so the callback must accept a null response.
        ResponseHandler handler = new ResponseHandler() {
            @Override
            public void onResponse(HttpResponse response) {
                try {
                    ResponseData responseData = toResponseFor(NetConnection.this, response, requestData.getParser());
                    requestData.getCallback().onResponse(responseData);
                }  catch (JSONException ex) {
                    BaseApplication.i("run json task response e=" + ex.getMessage());
                    requestData.getCallback().onResponse(null);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                requestData.getCallback().onFailure(ex);
            }
        };

        httpClient.a(clientRequest, handler);
    }

    //synchronous
    public ResponseData sendBlockingRequest(final RequestData requestData) {
        // Every exception, from building, sending or parsing, is logged and turned into a null
        // return, so callers must check for null.
        try {
            ClientRequest clientRequest = buildRequest(requestData);
            HttpResponse httpResponse = httpClient.b(clientRequest);
            ResponseData responseData = toResponse(httpResponse, requestData.getParser());
            return responseData;
        } catch (Exception ex) {
            BaseApplication.i("sync task e=" + ex.getMessage());
        }
        return null;
    }


    public static NetConnection getInstance(Context context) {

        // The first check skips the lock once the instance exists. The second check, under the
        // lock, keeps racing threads from creating two instances. Only the first caller's context
        // is used.
        if (instance == null) {

            synchronized(instanceLock) {

                if (instance == null) {

                    instance = new NetConnection(context);
                }
            }
        }
        return instance;
    }

    public final ClientRequest buildRequest(RequestData requestData) {

        ClientRequest clientRequest = new ClientRequest(httpClient.b(), BaseApplication.getPackageForNetwork(application));

        // Headers and query parameters are copied only when non-empty.
        if (!requestData.getHeaders().isEmpty())
            clientRequest.setHeaders(requestData.getHeaders());

        if (!requestData.getQueryParameters().isEmpty())
            clientRequest.setQueryParameters(requestData.getQueryParameters());

        try {
            // GET with a path uses prepareGetToServer when authorized is non-null, otherwise
            // prepareGet; GET without a path uses the URL. POST with a path uses the body when one
            // is set; otherwise it uses preparePostToServer or preparePost, depending on
            // authorized. POST without a path posts its params to the URL. Only null is tested for
            // authorized, so a false value still takes the server branch. Any other method leaves
            // the request unprepared.
            switch (requestData.getMethod()) {
                case GET: {
                    if (requestData.getPath() != null) {
                        if (requestData.getAuthorized() != null)
                            clientRequest.prepareGetToServer(requestData.getPath(), requestData.getAuthorized(), getServerHost());
                        else
                            clientRequest.prepareGet(requestData.getPath(), getServerHost());
                    }
                    else
                        clientRequest.prepareGetToUrl(requestData.getUrl());
                }
                break;

                case POST: {
                    if (requestData.getPath() != null) {
                        if (requestData.getBody() != null)
                            clientRequest.preparePostWithBody(requestData.getPath(), httpClient.a(), requestData.getBody());
                        else {
                            if (requestData.getAuthorized() != null)
                                clientRequest.preparePostToServer(requestData.getPath(), requestData.getParams(), requestData.getAuthorized(), getServerHost());
                            else
                                clientRequest.preparePost(requestData.getPath(), requestData.getParams());
                        }
                    }
                    else
                        clientRequest.preparePostToUrl(requestData.getUrl(), requestData.getParams());
                }
                break;
            }

        } catch(Exception ex) {
            // Preparation errors are only logged, and the request is returned as it stands.
            BaseApplication.i("create post request e=" + ex.getMessage());
        }
        return clientRequest;
    }

    public final String getServerHost() {
        // Looked up on every call, so a changed host takes effect for the next request built.
        return RestClientConfiguration.getGAServerHost(application);
    }

    /**
     * The parser's result becomes the data when it is non-null. With no parser, or a null parse
     * result, the raw body string is used instead. Both cases keep the same headers, status code
     * and URL.
     */
    public final ResponseData toResponse(HttpResponse response, ResponseParser<?> task) throws JSONException {
        Object result = null;
        if (task != null)
            result = task.parse(response);
        if (result != null)
            return new ResponseData(
                    response.getHeaders(),
                    response.getCode(),
                    result,
                    response.getUrl().toString()
            );
        String responseString = response.getBody();
        return new ResponseData(
                response.getHeaders(),
                response.getCode(),
                responseString,
                response.getUrl().toString()
        );
    }

}
