package org.fenberex.obfuscated;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One phone number of a profile: item index of the profile's "phones" array. What a call to or
 * from the number does (pages to open, hang-up, silent mode) is read from that item.
 */
public class ProfileEntry extends ProfileItemRef {
    public ProfileEntry(CompanyProfile profile, int index) {
        super(profile, "phones", index);
    }

    public JSONObject getJson() {
        return getCurrentItem();
    }

    public String getPhone() {
        return getJson().optString("phone", null);
    }

    /**
     * Page shown for an incoming call from the number.
     */
    public String getIncoming() {
        return getJson().optString("incoming", null);
    }

    /**
     * Page shown for an outgoing call to the number.
     */
    public String getOutgoing() {
        return getJson().optString("outgoing", null);
    }

    /**
     * Page shown after a call to the number ended.
     */
    public String getOutgoingAfterFinish() {
        return getJson().optString("outgoing-after-finish", null);
    }

    public boolean hasOutgoingAfterFinish() {
        return !TextUtils.isEmpty(getOutgoingAfterFinish());
    }

    /**
     * Whether the call is dropped when the page opens.
     */
    public boolean isHangup() {
        return getJson().optBoolean("hangup_call", false);
    }

    /**
     * Seconds to wait before the page opens; 0 opens it at once.
     */
    public int getOpenAfterDelay() {
        return getJson().optInt("open-after-delay", 0);
    }

    /**
     * Longest call (ms) after which the after-finish page still opens; 0 or less for the default.
     */
    public long getMaxTimeAfterFinish() {
        return getJson().optLong("max-time-after-finish", 0);
    }

    /**
     * Silent numbers are only reported, never intercepted.
     */
    public boolean isSilentMode() {
        return getJson().optBoolean("silent-mode", false);
    }

    /**
     * Billing step (s) the reported call duration is rounded up to; 0 reports the raw duration.
     */
    public long getSilentModeRp() {
        return getJson().optLong("silent-mode-rp", 0);
    }

    /**
     * Whether the number is also matched when dialled with an operator's DDD code.
     */
    public boolean isNationalWideNumberDdd() {
        return getJson().optBoolean("national-wide-number-ddd", false);
    }
}
