/*
 * Pairs an Intent with an optional label and converts it to and from one string: the intent URI in
 * URI_INTENT_SCHEME form, a colon, then the label.
 */
package org.fenberex.dialmyapp.api;

import android.content.Intent;

import java.net.URISyntaxException;

public class Interceptor {
    public Intent intent;
    public String label;

    public Interceptor(Intent intent, String label) {
        this.intent = intent;
        this.label = label;
    }

    /**
     * The label is whatever follows the last colon, so colons inside the intent URI stay in the
     * URI part. A label of NULL in any letter case becomes null. A URI that fails to parse yields
     * a null Interceptor rather than an exception.
     */
    public static Interceptor parse(String str) {
        String currentLabel;
        int separator = str.lastIndexOf(":");
        String intentUri = str.substring(0, separator);
        String label = str.substring(separator + 1);
        if (label.equalsIgnoreCase("NULL")) {
            currentLabel = null;
        } else {
            currentLabel = label;
        }
        Interceptor interceptor = null;
        try {
            // The same flag as toUri in toString.
            interceptor = new Interceptor(Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME), currentLabel);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return interceptor;
    }

    public String getLabel() {
        return this.label;
    }

    public Intent getIntent() {
        return this.intent;
    }

    @Override
    public String toString() {
        String currentLabel = getLabel();
        // A null or empty label is written as NULL, and parse reads both back as null.
        if (currentLabel == null || currentLabel.equals("")) {
            currentLabel = "NULL";
        }
        return this.intent.toUri(Intent.URI_INTENT_SCHEME) + ":" + currentLabel;
    }

}
