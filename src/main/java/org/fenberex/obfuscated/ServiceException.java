package org.fenberex.obfuscated;

/**
 * Checked exception that carries only a message, with no cause. An IOException, so OkHttp's
 * Callback.onResponse may throw it.
 */
public class ServiceException extends java.io.IOException {
    public ServiceException(String message) {
        super(message);
    }
}
