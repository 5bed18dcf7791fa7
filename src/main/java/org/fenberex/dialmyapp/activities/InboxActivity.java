package org.fenberex.dialmyapp.activities;

/**
 * The inbox screen is not part of this build; only its first-launch flag is kept, set by
 * WebViewActivity when the SDK runs for the first time.
 */
public class InboxActivity {
    public static boolean firstLaunch;
}
