package org.fenberex.obfuscated;

import org.json.JSONException;

/**
 * Returns the source's bytes without any JSON parsing.
 */
public class ByteArrayJsonParser extends JsonParser<byte[]> {
    @Override
    public byte[] parse(JsonSource src) throws JSONException {
        return src.getBytes();
    }
}
