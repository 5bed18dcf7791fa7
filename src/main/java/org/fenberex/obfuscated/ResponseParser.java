package org.fenberex.obfuscated;

import org.json.JSONException;

/**
 * Turns an HttpResponse into a T. Parse errors reach the caller as JSONException.
 */
public abstract class ResponseParser<T> {
    public abstract T parse(HttpResponse source) throws JSONException;
}
