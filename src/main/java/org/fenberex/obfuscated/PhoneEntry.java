package org.fenberex.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneEntry {
	public final String phone;
	public final String type;
	/**
	 * Signature and source are optional and mutable, and toJson writes them only when they are
	 * non-null.
	 */
	public String signature;
	public String source;

	public PhoneEntry(String phone, String type) {
		this.phone = phone;
		this.type = type;
	}

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("phone",phone);
            result.put("type",type);
            if (signature!=null)
                result.put("signature",signature);
            if (source!=null)
                result.put("source",source);
        } catch (JSONException ignore) {
        }
        return result;
    }

	public String getPhone() {
		return phone;
	}

    /**
     * Only phone and type count for equality and hash. Signature and source are ignored, so a set
     * keeps whichever matching entry was added first.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhoneEntry phoneEntry = (PhoneEntry) o;

        if (phone != null ? !phone.equals(phoneEntry.phone) : phoneEntry.phone != null) return false;
        if (type != null ? !type.equals(phoneEntry.type) : phoneEntry.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = phone != null ? phone.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    public PhoneEntry(String phone, String type, String signature, String source) {
        this.phone = phone;
        this.type = type;
        this.signature = signature;
        this.source = source;
    }
}
