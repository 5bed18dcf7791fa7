package org.fenberex.dialmyapp.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class CopyUtil {
    /**
     * Copies all characters of the reader to the stream in the given charset. The stream is
     * flushed, not closed.
     */
    public static void copy(Reader reader, OutputStream out, Charset charset) throws IOException {
        Writer writer = new OutputStreamWriter(out, charset);
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1)
            writer.write(buffer, 0, n);
        writer.flush();
    }
}
