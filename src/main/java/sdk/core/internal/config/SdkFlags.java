package sdk.core.internal.config;

/**
 * Build-time switches of the SDK core that BootBroadcastReceiver reads.
 */
public class SdkFlags {
    public static boolean bootReceiverDisabled = false;
    public static boolean askPhonePermissionOnBoot = true;
    public static boolean delayPermissionRequest = true;
}
