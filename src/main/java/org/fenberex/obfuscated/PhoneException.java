/*
 * Checked exception that carries only a message, with no cause.
 */
package org.fenberex.obfuscated;

public class PhoneException extends Exception {

    public PhoneException(String s) {
        super(s);
    }
}
