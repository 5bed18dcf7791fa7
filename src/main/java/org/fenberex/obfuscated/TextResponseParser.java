/*
 * Returns the response body as text, or "" for a response read from a stream; parse(String)
 * returns its input unchanged.
 */
package org.fenberex.obfuscated;

import org.json.JSONException;

public class TextResponseParser extends JsonParser<String> {
    @Override
    public String parse(HttpResponse response) throws JSONException {
        return response.getBody();
    }

    @Override
    public String parse(String s) {
        return s;
    }
}
