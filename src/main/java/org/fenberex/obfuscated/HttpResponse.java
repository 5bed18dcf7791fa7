/*
 * Holds a finished HTTP response as plain values: the status code, a header map, the final URL,
 * and either a text body or the bytes read from a stream. The text constructor leaves bytes null
 * and the stream constructor leaves body null, so getBody returns "" for a stream response. A
 * stream is read fully into memory in 512-byte chunks through copyClamped and copy. Read errors
 * are logged and rethrown out of the constructor.
 */
package org.fenberex.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.fenberex.dialmyapp.app.BaseApplication;

public class HttpResponse {
    final public int code;

    final public String body;

    /**
     * Holds one value per name: parseHeaders keeps headers.get(name), which for a repeated header
     * is its last value.
     */
    final public HashMap<String, String> headers;

    final public HttpUrl url;

    final public byte[] bytes;

    public HttpResponse(Headers headers, int code, String body, HttpUrl url) {
        this.headers = parseHeaders(headers);
        this.code = code;
        this.body = body;
        this.url = url;
        this.bytes = null;
    }

    public HttpResponse(Headers headers, int code, InputStream inputStream, HttpUrl url) throws IOException {
        this.headers = parseHeaders(headers);
        this.code = code;
        this.body = null;
        this.url = url;
        if (inputStream != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The count returned by copyClamped is not used; bytes holds everything read before
            // the stream ended.
            copyClamped(inputStream, baos);
            this.bytes = baos.toByteArray();
        }
        else {
            this.bytes = null;
        }
    }

    public final HashMap<String, String> parseHeaders(Headers headers) {
        HashMap<String, String> stringMap = new HashMap<>();
        for (String name : headers.names()) {
            String value = headers.get(name);
            stringMap.put(name, value);
        }
        return stringMap;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getCode() {
        return code;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body != null ? body : "";
    }

    public HttpUrl getUrl() {
        return url;
    }

    public static long copy(InputStream from, OutputStream to)
            throws IOException {
        return copy(from, to, new byte[512]);
    }

    /**
     * A read error is printed and rethrown, so a body cut short is not taken for the whole one.
     * Returns -1 past Integer.MAX_VALUE.
     */
    public final int copyClamped(InputStream from, OutputStream to) throws IOException {
        long count = 0;
        try {
            count = copy(from, to);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        if (count > Integer.MAX_VALUE)
            return -1;

        return (int) count;
    }

    /**
     * An EOFException (a stream that ends before its data does) is logged and rethrown.
     */
    public static long copy(InputStream from, OutputStream to, byte[] buf)
            throws IOException {
        long total = 0;
        try {
            // read may fill less than the buffer, so only r bytes are written. For example, a
            // 1300-byte stream read in full chunks gives 512, 512 and 276 bytes and returns 1300.
            while (true) {
                int r = from.read(buf);
                if (-1 == r)
                    break;
                to.write(buf, 0, r);
                total += r;
            }

        } catch (EOFException e) {
            BaseApplication.i("EOFException got");
            throw e;
        }
        return total;
    }
}
