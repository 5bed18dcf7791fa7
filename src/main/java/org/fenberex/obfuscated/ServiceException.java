package org.fenberex.obfuscated;

/**
 * Checked exception that carries only a message, with no cause.
 */
public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
