/*
 * Checked exception that carries only a message, with no cause.
 */
package org.fenberex.obfuscated;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
