package org.fenberex.obfuscated;

import java.io.ByteArrayInputStream;

import org.json.JSONException;

/**
 * Wraps the body text's bytes; a response built from a stream has no body text, so this yields an
 * empty stream.
 */
public class StreamResponseParser extends JsonParser2<ByteArrayInputStream> {
    @Override
    public ByteArrayInputStream parse(Response2 response) throws JSONException {
        return new ByteArrayInputStream(response.getBody().getBytes());
    }
}
