/*
 * Discards the response body; parseResponse uses this non-null empty string in place of the raw
 * body.
 */
package org.fenberex.obfuscated;

import org.json.JSONException;

public class EmptyBodyParser extends ResponseParser<String> {

    @Override
    public String parse(HttpResponse response) throws JSONException {
        return "";
    }
}
