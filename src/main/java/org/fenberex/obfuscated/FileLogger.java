/*
 * Writes log entries to one file, dma.log, under the folder it is given, and keeps the file at or
 * below a settable size. Each log call formats a line of time, level, where and what, adds any
 * stack trace, and opens the file, appends and closes it. When an append would pass the limit, the
 * file is rewritten with only its newest lines. log, flush and readLogs synchronize on the
 * instance, so a read sees whole entries written through this object.
 */
package org.fenberex.obfuscated;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends one entry a call (time, level, where, what and the stack trace when one is given) to a
 * log file in the folder it is given, kept within the maximum file size.
 */
public class FileLogger {
    private final File file;
    private long maxFileSize = Long.MAX_VALUE;

    /**
     * Missing folders are created first so that createNewFile can succeed; an existing log file is
     * kept and appended to.
     */
    public FileLogger(File logsDir) throws IOException {
        logsDir.mkdirs();
        file = new File(logsDir, "dma.log");
        file.createNewFile();
    }

    /**
     * With the default of Long.MAX_VALUE the file is never trimmed.
     */
    public void setMaxFileSize(long size) {
        maxFileSize = size;
    }
    public void logInfo(String what, String where) {
        log("I", what, where, null);
    }

    public void logInfo(String what, String where, Throwable ex) {
        log("I", what, where, ex);
    }

    public void logError(String what, String where) {
        log("E", what, where, null);
    }

    public void logError(String what, String where, Throwable ex) {
        log("E", what, where, ex);
    }

    public void logWarning(String what, String where) {
        log("W", what, where, null);
    }

    public void logWarning(String what, String where, Throwable ex) {
        log("W", what, where, ex);
    }

    /**
     * This empties the log by truncating the file to zero bytes.
     */
    public synchronized void flush() {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
        } catch (IOException ignored) {
        }
    }

    /**
     * The whole log as text.
     */
    public synchronized String readLogs() throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // The file length is cast to int, which holds as long as maxFileSize keeps the file
            // within int range.
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private synchronized void log(String level, String what, String where, Throwable ex) {
        StringBuilder entry = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(level).append(' ').append(where).append(": ").append(what).append('\n');
        if (ex != null) {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            entry.append(trace);
        }
        byte[] bytes = entry.toString().getBytes(StandardCharsets.UTF_8);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            long length = out.length();
            // The append happens only while the result fits; otherwise control goes on to the trim
            // below.
            if (length + bytes.length <= maxFileSize) {
                out.seek(length);
                out.write(bytes);
                return;
            }
            // Too big: keep the newest whole lines, with this entry, in half the maximum size.
            int keep = (int) Math.min(length + bytes.length, maxFileSize / 2);
            // If the entry alone is at least keep bytes, fromOld is 0 and only the entry's last
            // keep bytes are used.
            int fromOld = Math.max(0, keep - bytes.length);
            byte[] kept = new byte[keep];
            out.seek(length - fromOld);
            out.readFully(kept, 0, fromOld);
            System.arraycopy(bytes, bytes.length - (keep - fromOld), kept, fromOld, keep - fromOld);
            int start = 0;
            // This drops everything up to and including the first newline, so the rewritten file
            // starts at a line boundary and not in the middle of a cut line.
            while (start < keep && kept[start++] != '\n') {
            }
            out.setLength(0);
            out.write(kept, start, keep - start);
        } catch (IOException ignored) {
        }
    }
}
