package org.fenberex.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a response body as one JSON object. A null text gives null (no data); any other text that
 * is not a JSON object, the empty text included, throws JSONException.
 */
public class JsonResponseParser extends JsonParser<JSONObject> {
    @Override
    public JSONObject parse(String s) throws JSONException {
        if (s == null) {
            return null;
        }
        return new JSONObject(s);
    }
}
