/*
 * Mutable description of one call for RequestClient: method, relative path, optional upload file,
 * body, headers, query parameters, response parser and callback. RequestClient.buildRequest reads
 * these fields to pick a POST, upload or GET variant. parseResponse applies the parser, and the
 * async methods report through getCallback. Fields are set through the setters before the request
 * is handed over.
 */
package org.fenberex.obfuscated;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

import org.fenberex.dialmyapp.app.BaseApplication;

public class HttpRequest {
    public final String path;
    public final URI uri;
    public final HttpMethod method;
    public File file;
    public ResponseParser<?> parser;
    public String body;
    /**
     * Tri-state flag: null selects the plain POST or GET in buildRequest, while true or false
     * selects the cached variant and is passed along to it.
     */
    public Boolean allowCache = null;
    public HashMap<String, String> headers = new HashMap<String, String>();
    public HashMap<String, String> queryParams = new HashMap<String, String>();
    public RequestCallback callback;
    public boolean streaming = false;
    public boolean followRedirects = true;

    public HttpRequest(HttpMethod method, String path){
        this.method = method;
        this.path = path;
        this.uri = null;
    }

    public String getUrl(){
        // uri is final and the constructor sets it to null, so this returns path.
        return uri != null ? uri.toString() : path;
    }

    public RequestCallback getCallback(){
        // With no callback set, a new logging-only callback is built on each call and is not
        // stored.
        return callback == null ? new RequestCallback() {
            @Override
            public void onResponse(HttpResult response) {
                BaseApplication.i("Success in request "+getUrl()+"responseCode="+response.getStatusCode());
            }

            @Override
            public void onFailure(Exception e) {
                BaseApplication.e("Exception in request "+getUrl()+" failure e: "+e.getMessage());
            }
        } : callback;
    }

    public void addQueryParam(String name, String value){
        // Adding the same name again overwrites the earlier value, as HashMap.put does.
        queryParams.put(name, value);
    }

    public void addHeader(String name, String value){
        headers.put(name, value);
    }

    public String getBody() {
        return body;
    }

    public void setAllowCache(Boolean allowCache){
        this.allowCache = allowCache;
    }

    public void setBody(String body){
        this.body = body;
    }

    public void setCallback(RequestCallback callback){
        this.callback = callback;
    }

    public void setParser(ResponseParser<?> parser){
        this.parser = parser;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public File getFile() {
        return file;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public HashMap<String, String> getQueryParams() {
        return queryParams;
    }

    public ResponseParser<?> getParser() {
        return parser;
    }

    public String getPath() {
        return path;
    }

    public Boolean getAllowCache() {
        return allowCache;
    }

    public URI getUri() {
        return uri;
    }
}
