/*
 * Empty marker interface that declares no methods to implement.
 */
package org.fenberex.obfuscated;

public interface ResultMarker {
}
