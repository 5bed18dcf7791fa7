package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {
    private static final String ASSET_PREFIX = "asset:///";

    /**
     * Reads the whole stream as UTF-8 text and closes it; null for a null stream or a read error.
     */
    public static String getStreamContents(InputStream in) {
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The file's text, or null when it does not exist or cannot be read.
     */
    public static String getStreamContents(File file) {
        if (file == null || !file.isFile())
            return null;
        try {
            return getStreamContents(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Opens an asset given as "asset:///path" or as a bare path; null when there is no such asset.
     */
    public static InputStream openAsset(Context context, String name) {
        if (name == null)
            return null;
        String path = name.startsWith(ASSET_PREFIX) ? name.substring(ASSET_PREFIX.length()) : name;
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }
}
