/*
 * Holds the app's switches in two blocks: Boolean objects chained from two literals, and primitive
 * booleans that the rest of the code reads by name. The primitive ones are compile-time constants,
 * so the compiler copies their values into every class that reads them, and a change needs those
 * classes rebuilt. The Boolean objects are not constants; readers fetch them at run time after
 * this class initializes, and a test against one unboxes it.
 */
package org.fenberex.obfuscated;

/**
 * Each numbered flag copies an earlier one; only handleOffhookWithoutRinging and featureFlag2 are
 * literals. The numbered flags that code reads are named for what they switch. These are Boolean
 * objects, not constants, so each may refer only to flags declared above it. Referring to a later
 * one is an illegal forward reference. Used in conditions, they auto-unbox, so a null would throw.
 * Chains from handleOffhookWithoutRinging are true: 6, 12, 14, 15, 18, 23, 24, 31, 35, 38, 40, 46,
 * 47, 50, parseBrazilianNumbers, 57, 60, 62, 66, 67. Every other flag follows featureFlag2 and is
 * false, among them cancelAllWorkWithOldAlarms, handleUncaughtExceptions, prefixMexicanCode and
 * notificationApi32Crutch.
 */
public final class FeatureFlags {
    /**
     * OutgoingCallReceiver reads this flag to pass on an OFFHOOK state that was not preceded by
     * RINGING or NEW_OUTGOING_CALL. Every flag chained from it changes with it, so turning it off
     * also turns off parseBrazilianNumbers. To flip one flag alone, give that flag its own literal
     * instead of editing this root.
     */
    public static final Boolean handleOffhookWithoutRinging = Boolean.TRUE;
    /**
     * Flipping this root turns on every flag chained from it at once, prefixMexicanCode included.
     * PhoneNumberParser would then put +52 in front of any non-Brazilian number lacking "+",
     * before libphonenumber is reached.
     */
    public static final Boolean featureFlag2 = Boolean.FALSE;
    public static final Boolean featureFlag3 = featureFlag2;
    public static final Boolean featureFlag4 = featureFlag3;
    public static final Boolean featureFlag5 = featureFlag4;
    public static final Boolean featureFlag6 = handleOffhookWithoutRinging;
    public static final Boolean featureFlag7 = featureFlag5;
    public static final Boolean featureFlag8 = featureFlag7;
    public static final Boolean featureFlag9 = featureFlag8;
    public static final Boolean featureFlag10 = featureFlag9;
    public static final Boolean cancelAllWorkWithOldAlarms = featureFlag10;
    public static final Boolean featureFlag12 = featureFlag6;
    public static final Boolean featureFlag13 = cancelAllWorkWithOldAlarms;
    public static final Boolean featureFlag14 = featureFlag12;
    public static final Boolean featureFlag15 = featureFlag14;
    public static final Boolean featureFlag16 = featureFlag13;
    public static final Boolean featureFlag17 = featureFlag16;
    public static final Boolean featureFlag18 = featureFlag15;
    public static final Boolean featureFlag19 = featureFlag17;
    public static final Boolean featureFlag20 = featureFlag19;
    public static final Boolean featureFlag21 = featureFlag20;
    public static final Boolean featureFlag22 = featureFlag21;
    public static final Boolean featureFlag23 = featureFlag18;
    public static final Boolean featureFlag24 = featureFlag23;
    public static final Boolean featureFlag25 = featureFlag22;
    public static final Boolean featureFlag26 = featureFlag25;
    public static final Boolean featureFlag27 = featureFlag26;
    public static final Boolean featureFlag28 = featureFlag27;
    public static final Boolean featureFlag29 = featureFlag28;
    public static final Boolean featureFlag30 = featureFlag29;
    public static final Boolean featureFlag31 = featureFlag24;
    public static final Boolean featureFlag32 = featureFlag30;
    public static final Boolean featureFlag33 = featureFlag32;
    public static final Boolean featureFlag34 = featureFlag33;
    public static final Boolean featureFlag35 = featureFlag31;
    public static final Boolean featureFlag36 = featureFlag34;
    public static final Boolean featureFlag37 = featureFlag36;
    public static final Boolean featureFlag38 = featureFlag35;
    public static final Boolean featureFlag39 = featureFlag37;
    public static final Boolean featureFlag40 = featureFlag38;
    public static final Boolean featureFlag41 = featureFlag39;
    public static final Boolean featureFlag42 = featureFlag41;
    public static final Boolean featureFlag43 = featureFlag42;
    public static final Boolean featureFlag44 = featureFlag43;
    public static final Boolean handleUncaughtExceptions = featureFlag44;
    public static final Boolean featureFlag46 = featureFlag40;
    public static final Boolean featureFlag47 = featureFlag46;
    public static final Boolean featureFlag48 = handleUncaughtExceptions;
    public static final Boolean featureFlag49 = featureFlag48;
    public static final Boolean featureFlag50 = featureFlag47;
    public static final Boolean featureFlag51 = featureFlag49;
    public static final Boolean featureFlag52 = featureFlag51;
    public static final Boolean featureFlag53 = featureFlag52;
    public static final Boolean featureFlag54 = featureFlag53;
    /**
     * PhoneNumberParser reads this flag. While it is true, numbers whose country ISO is BR (any
     * case) go to parseBrazilNumber and skip both the Mexican prefix and libphonenumber.
     */
    public static final Boolean parseBrazilianNumbers = featureFlag50;
    /**
     * PhoneNumberParser checks this flag after the Brazil test. While it is false, parsing falls
     * through to the libphonenumber path.
     */
    public static final Boolean prefixMexicanCode = featureFlag54;
    public static final Boolean featureFlag57 = parseBrazilianNumbers;
    public static final Boolean featureFlag58 = prefixMexicanCode;
    public static final Boolean featureFlag59 = featureFlag58;
    public static final Boolean featureFlag60 = featureFlag57;
    public static final Boolean featureFlag61 = featureFlag59;
    public static final Boolean featureFlag62 = featureFlag60;
    public static final Boolean notificationApi32Crutch = featureFlag61;
    public static final Boolean featureFlag64 = notificationApi32Crutch;
    public static final Boolean featureFlag65 = featureFlag64;
    public static final Boolean featureFlag66 = featureFlag62;
    public static final Boolean featureFlag67 = featureFlag66;

    // Flags the code reads by name.
    public static final boolean debugLogging = false;
    public static final boolean customTaskDescription = true;
    public static final boolean useJobForReceiver = false;
    public static final boolean useJobForNewOutgoingCall = false;
    public static final boolean useOptFeatureDefault = false;
    public static final boolean forceHttps = true;
    public static final boolean httpsOnAndroidP = true;
    public static final boolean rejectButtonEnabled = true;
    public static final boolean openProfileOnFirstLaunch = false;
    public static final boolean noOpenEventOnActivityRemoved = false;
    public static final boolean modernStandardPage = false;
    public static final boolean canUseNotificationListener = false;
    public static final boolean stopWebViewInOnStop = false;
    public static final boolean doNotInterceptAfterXCallsWithinDay = false;
    public static final boolean shouldPlayDefaultSound = false;
    public static final boolean shouldPlayDefaultSoundTwice = false;
    public static final boolean useLibraryPreferences = true;
    public static final boolean useProfilesFromCdn = true;
    public static final boolean sendPrivateInfoDefault = false;
    public static final boolean DO_NOT_USE_INCOMING_RECEIVER = false;
    /**
     * A Boolean object, unlike its primitive neighbours, so it is not inlined into readers and
     * unboxes when tested.
     */
    public static final Boolean useJsonBloomFilter = Boolean.FALSE;
}
