/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package org.fenberex.obfuscated;

public class TaskException extends Exception {
    public TaskException(String msg){
        super(msg);
    }
}
