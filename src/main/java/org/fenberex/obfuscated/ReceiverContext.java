package org.fenberex.obfuscated;

/**
 * What a Receiver is handed with each broadcast: it reports whether the broadcast was handled and
 * which kind of interception applies (2 = call redirection).
 */
public interface ReceiverContext {
    void complete(boolean handled);

    int getInterceptType();
}
