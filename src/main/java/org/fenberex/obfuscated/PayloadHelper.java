package org.fenberex.obfuscated;

public class PayloadHelper {
    /**
     * Key, then the data to wrap.
     */
    public static String buildPayload(String ourKey, String userString) {

        String result = null;

        return result;
    }

    public static String parsePayload(String ourKey, String payload) throws Exception {

        String result = "";

        return result;
    }
}
