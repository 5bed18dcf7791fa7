package org.fenberex.obfuscated;

import android.net.Uri;

public class FilePathResolver {
    public static String resolve(String url) {
        if (url.startsWith("file://")) {
            url = Uri.parse(url).getPath();
        }
        return url;
    }
}
