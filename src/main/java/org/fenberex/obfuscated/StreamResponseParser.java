package org.fenberex.obfuscated;

import java.io.ByteArrayInputStream;

import org.json.JSONException;

/**
 * Wraps the raw bytes of a response built from a stream, else the body text's bytes.
 */
public class StreamResponseParser extends ResponseParser<ByteArrayInputStream> {
    @Override
    public ByteArrayInputStream parse(HttpResponse response) throws JSONException {
        return new ByteArrayInputStream(response.getBytes() != null ? response.getBytes() : response.getBody().getBytes());
    }
}
