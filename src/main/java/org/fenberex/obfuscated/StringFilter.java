package org.fenberex.obfuscated;

/**
 * Single-method test deciding whether a given string is accepted.
 */
public interface StringFilter {
    public boolean accept(String string);
}
