package org.fenberex.dialmyapp.app;

import org.fenberex.obfuscated.FileLogger;

public class LogsSender {
    /**
     * The body is empty. Nothing is sent and both arguments are ignored.
     */
    public static void sendLogs(BaseApplication app, FileLogger logger){}
}
