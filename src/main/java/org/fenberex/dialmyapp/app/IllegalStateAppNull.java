package org.fenberex.dialmyapp.app;

/**
 * Thrown when the SDK application instance is not available (stopped SDK or failed creation).
 */
public class IllegalStateAppNull extends IllegalStateException {
    public IllegalStateAppNull() {
        super("DMA application is null");
    }
}
