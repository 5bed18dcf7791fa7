// Stand-in (tests and local runs only): the data the backend stand-in (BackendServer) answers from.
// Read from backend/data.json on the class path (stubs/backend/resources), or from the file named
// by -Dbackend.data. Holds the companies' profiles, the phone index (sha256 of each number, as the
// SDK sends it), the address-list and bloom-filter versions, and builds the bloom filter.
package stubs.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendData {
    public final long version;
    public final long bloomerVersion;
    /** profile key -> profile JSON (with "${base}" placeholders) */
    public final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    /** profile key -> preload flag of the CDN list */
    public final Map<String, Integer> preload = new LinkedHashMap<>();
    /** sha256 hex of a number (zero-padded and unpadded forms) -> profile key */
    public final Map<String, String> phoneHashes = new LinkedHashMap<>();
    /** every number in the profiles, as listed and without its leading '+' */
    public final List<String> phones = new ArrayList<>();
    public final Map<String, String> bloomerExtras = new LinkedHashMap<>();
    /** the SDK configuration (/phone.configuration) and the well-known data (/phone.wellknown) */
    public final JSONObject configuration, wellknown;

    public BackendData(JSONObject json) throws JSONException {
        version = json.optLong("version", 1);
        bloomerVersion = json.optLong("bloomer", 1);
        JSONObject extras = json.optJSONObject("bloomerExtras");
        if (extras != null) {
            for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                String k = it.next();
                bloomerExtras.put(k, extras.getString(k));
            }
        }
        configuration = json.optJSONObject("configuration") != null ? json.getJSONObject("configuration") : new JSONObject();
        wellknown = json.optJSONObject("wellknown") != null ? json.getJSONObject("wellknown") : new JSONObject();
        JSONArray companies = json.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            JSONObject company = companies.getJSONObject(i);
            JSONObject profile = company.getJSONObject("profile");
            String key = profile.getString("profile");
            profiles.put(key, profile);
            preload.put(key, company.optInt("preload", 0));
            JSONArray list = profile.optJSONArray("phones");
            for (int j = 0; list != null && j < list.length(); j++) {
                String phone = list.getJSONObject(j).optString("phone", null);
                if (phone == null) continue;
                addPhone(phone, key);
                if (phone.startsWith("+")) addPhone(phone.substring(1), key);
            }
        }
    }

    private void addPhone(String phone, String key) {
        phones.add(phone);
        phoneHashes.put(sha256(phone, true), key);
        phoneHashes.put(sha256(phone, false), key);
    }

    public static BackendData load() throws IOException {
        String file = System.getProperty("backend.data");
        try (InputStream in = file != null ? new FileInputStream(file) : BackendData.class.getResourceAsStream("/backend/data.json")) {
            if (in == null) throw new IOException("backend/data.json not on the class path");
            return new BackendData(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad backend data: " + e.getMessage(), e);
        }
    }

    /** Hex SHA-256; padded = two digits a byte, unpadded = Integer.toHexString of each byte. */
    public static String sha256(String s, boolean padded) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                if (padded && hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The profile with every "${base}" replaced by the given scheme://host. */
    public JSONObject profile(String key, String base) {
        JSONObject p = profiles.get(key);
        if (p == null) return null;
        try {
            return new JSONObject(p.toString().replace("${base}", base.replace("/", "\\/")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of json with "${base}" replaced by scheme://host and "${host}" by host[:port]. */
    public static JSONObject withBase(JSONObject json, String base) {
        try {
            return new JSONObject(json.toString().replace("${base}", base.replace("/", "\\/"))
                    .replace("${host}", base.replaceFirst("^[a-z]+://", "")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Profile key for a phone hash or a profile key, else null. */
    public String lookup(String hashOrKey) {
        if (hashOrKey == null) return null;
        if (profiles.containsKey(hashOrKey)) return hashOrKey;
        return phoneHashes.get(hashOrKey.toLowerCase());
    }

    public BloomFilter<CharSequence> bloomFilter() {
        BloomFilter<CharSequence> filter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), Math.max(100, phones.size()), 0.001);
        for (String phone : phones) filter.put(phone);
        return filter;
    }

    /** gzip(Java serialization: the Guava filter, long version, int count, count UTF key/value pairs). */
    public byte[] bloomBinary() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(bloomFilter());
            out.writeLong(bloomerVersion);
            out.writeInt(bloomerExtras.size());
            for (Map.Entry<String, String> e : bloomerExtras.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The same filter as JSON: {"version", "strategy" (Guava's MURMUR128_MITZ_64, hashing the UTF-8
     * string with murmur3_128), "numHashFunctions", "bitCount", "data": [the bit array's longs]}.
     */
    public JSONObject bloomJson() throws IOException, JSONException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        bloomFilter().writeTo(raw);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw.toByteArray()));
        int strategy = in.readByte();
        int numHashFunctions = in.readByte() & 0xff;
        int length = in.readInt();
        JSONArray data = new JSONArray();
        for (int i = 0; i < length; i++) data.put(in.readLong());
        JSONObject json = new JSONObject();
        json.put("version", bloomerVersion);
        json.put("strategy", strategy == 1 ? "MURMUR128_MITZ_64" : "MURMUR128_MITZ_32");
        json.put("numHashFunctions", numHashFunctions);
        json.put("bitCount", (long) length * 64);
        json.put("data", data);
        return json;
    }
}
