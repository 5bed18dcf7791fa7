/*
 * Receives the outcome of an asynchronous RequestClient call: a parsed HttpResult or an exception.
 */
package org.fenberex.obfuscated;

public interface RequestCallback {
    void onResponse(HttpResult response);
    void onFailure(Exception e);
}
