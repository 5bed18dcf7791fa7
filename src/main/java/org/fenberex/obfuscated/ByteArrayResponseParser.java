/*
 * Hands back the raw bytes of a response, with no JSON parsing.
 */
package org.fenberex.obfuscated;

import org.json.JSONException;

public class ByteArrayResponseParser extends ResponseParser<byte[]> {
    @Override
    public byte[] parse(HttpResponse src) throws JSONException {
        return src.getBytes();
    }
}
