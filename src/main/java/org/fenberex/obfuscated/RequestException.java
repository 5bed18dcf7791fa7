/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package org.fenberex.obfuscated;

public class RequestException extends Exception {
    public RequestException(String msg){
        super(msg);
    }
}
