package org.fenberex.dialmyapp.app;

/**
 * No-op: every argument is ignored and nothing is sent.
 */
public class SendIncomingManager {
    public static void sendIncoming(final BaseApplication application, final String incomingNumber, long s, long e) {
        // Does nothing.
    }
}
