package org.fenberex.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailEntry {
    public String email;
    public String type;

    /**
     * A null email or type makes put drop that key.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("email",email);
            result.put("type",type);
        } catch (JSONException ignore) {
        }
        return result;
    }

    /**
     * Equality and hash use both email and type, so one address with two types stays twice in a
     * set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EmailEntry emailEntry = (EmailEntry) o;

        if (email != null ? !email.equals(emailEntry.email) : emailEntry.email != null) return false;
        if (type  != null ? !type.equals(emailEntry.type)   : emailEntry.type  != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = email != null ? email.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
