package org.fenberex.obfuscated;

import java.util.HashMap;

public class HttpResult {
    public final int statusCode;
    public final HashMap<String, String> headers;
    public final Object body;
    public final String url;

    /**
     * url is filled with the response URL by RequestClient, or with an empty string when there is
     * no response.
     */
    public HttpResult(int statusCode, HashMap<String, String> headers, Object body, String url){
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.url = url;
    }

    public Object getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getUrl() {
        return url;
    }
}
