package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.HttpResult;
import org.fenberex.obfuscated.RequestClient;
import org.fenberex.obfuscated.StreamResponseParser;

/**
 * Downloads profile assets (pages, sounds, zips) into the app's cache folder "prefetch" and serves
 * them from there. A url is cached under its text without the scheme, so its http and https forms
 * share one file.
 */
public class PrefetchManager implements Injectable {
    public final BaseApplication application;

    public PrefetchManager(Context context) {
        application = InjectingRef.getApplicationInstance(context);
    }

    /**
     * Fetches every url not cached yet, one after another on the application's executor, then
     * calls done once, whether or not all downloads succeeded.
     */
    public void prefetchAll(final Set<String> urls, final ITypedCallback<Void> done) {
        if (urls.isEmpty()) {
            done.onSucceed(null);
            return;
        }
        application.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    if (getIfCached(url) == null) download(url);
                }
                done.onSucceed(null);
            }
        });
    }

    /**
     * Calls back with a FileInputStream of the cached file (downloading it first when needed), or
     * with null when it cannot be had.
     */
    public void getData(final String url, final ITypedCallback<InputStream> cb) {
        application.execute(new Runnable() {
            @Override
            public void run() {
                File file = getIfCached(url);
                if (file == null) file = download(url);
                InputStream stream = null;
                try {
                    if (file != null) stream = new FileInputStream(file);
                } catch (IOException e) {
                    BaseApplication.i("prefetch: cannot open " + file + " " + e);
                }
                cb.onSucceed(stream);
            }
        });
    }

    /**
     * The cached file of the url, or null.
     */
    public File getIfCached(String url) {
        File file = cacheFile(url);
        return file != null && file.exists() ? file : null;
    }

    public final File cacheFile(String url) {
        if (url == null || url.isEmpty()) return null;
        int scheme = url.indexOf("://");
        String key = scheme < 0 ? url : url.substring(scheme + 3);
        File dir = new File(application.getCacheDir(), "prefetch");
        dir.mkdirs();
        return new File(dir, Base64.encodeToString(key.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
    }

    /**
     * Blocking GET of the url into its cache file (through a temporary file, so a failed download
     * leaves nothing behind). Null on failure.
     */
    public final File download(String url) {
        File file = cacheFile(url);
        if (file == null) return null;
        HttpRequest request = new HttpRequest(HttpMethod.GET, url);
        request.setParser(new StreamResponseParser());
        HttpResult result = RequestClient.getInstance(application).executeTask(request);
        if (result == null || result.getStatusCode() != 200 || !(result.getBody() instanceof ByteArrayInputStream)) {
            BaseApplication.i("prefetch: failed to load " + url);
            return null;
        }
        ByteArrayInputStream body = (ByteArrayInputStream) result.getBody();
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = body.read(buf, 0, buf.length)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            BaseApplication.i("prefetch: cannot store " + url + " " + e);
            tmp.delete();
            return null;
        }
        return tmp.renameTo(file) ? file : null;
    }

    @Override
    public String getName() {
        return "PrefetchManager";
    }

    @Override
    public void destroy() {
    }
}
