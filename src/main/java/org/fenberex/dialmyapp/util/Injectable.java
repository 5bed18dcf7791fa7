package org.fenberex.dialmyapp.util;

/**
 * Marks what InjectingRef creates and BaseApplication.inject fills into fields.
 */
public interface Injectable {
    String getName();

    void destroy();
}
