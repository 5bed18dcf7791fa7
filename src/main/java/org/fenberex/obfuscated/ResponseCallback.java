/*
 * Receives either a finished HttpResponse or the exception raised instead.
 */
package org.fenberex.obfuscated;

public interface ResponseCallback {

        void onSuccess(HttpResponse response);
        void onFailure(Exception ex);
}
