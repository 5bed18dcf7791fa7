/*
 * Lists the two HTTP methods; getValues returns them in a new array, GET first.
 */
package org.fenberex.obfuscated;

public enum HttpMethod {
    GET,
    POST,
    ;

    static public HttpMethod[] getValues() {
        return new HttpMethod[] {GET, POST};
    }

}
