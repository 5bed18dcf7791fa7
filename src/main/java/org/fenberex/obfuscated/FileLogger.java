package org.fenberex.obfuscated;

import java.io.File;
import java.io.IOException;

/**
 * Every method body is empty: nothing is written, and the constructor never throws.
 */
public class FileLogger {
    public FileLogger(File logsDir) throws IOException {

    }

    public void setMaxFileSize(long size) {

    }
    public void logInfo(String what, String where) {
    }

    public void logInfo(String what, String where, Throwable ex) {
    }

    public void logError(String what, String where) {
    }

    public void logError(String what, String where, Throwable ex) {
    }

    public void logWarning(String what, String where) {
    }

    public void logWarning(String what, String where, Throwable ex) {
    }

    public void flush() {
    }
}
