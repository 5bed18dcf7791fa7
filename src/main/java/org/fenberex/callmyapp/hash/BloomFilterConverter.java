package org.fenberex.callmyapp.hash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.google.common.hash.Funnels;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON form of a string Bloom filter: {"strategy": "MURMUR128_MITZ_32" or
 * "MURMUR128_MITZ_64", "numHashFunctions", "data": [the bit array's longs]}, the fields of Guava's
 * own binary form (strings hashed as UTF-8).
 */
public class BloomFilterConverter {

    public static BloomFilter fromJson(JSONObject json) throws JSONException {
        JSONArray data = json.getJSONArray("data");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Guava's strategy ordinals
            out.writeByte("MURMUR128_MITZ_32".equals(json.optString("strategy")) ? 0 : 1);
            out.writeByte(json.getInt("numHashFunctions"));
            out.writeInt(data.length());
            for (int i = 0; i < data.length(); i++) {
                out.writeLong(data.getLong(i));
            }
            return new BloomFilter<CharSequence>(com.google.common.hash.BloomFilter.readFrom(
                    new ByteArrayInputStream(bytes.toByteArray()), Funnels.stringFunnel(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new JSONException("bad bloom filter: " + e.getMessage());
        }
    }
}
