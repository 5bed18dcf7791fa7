package org.fenberex.obfuscated;

import org.json.JSONException;

/**
 * Turns a Response2 into a T. Parse errors reach the caller as JSONException.
 */
public abstract class JsonParser2<T> {
    public abstract T parse(Response2 source) throws JSONException;
}
