package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.obfuscated.ByteArrayResponseParser;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.HttpResult;
import org.fenberex.obfuscated.RequestClient;

/**
 * Loads profile logos and window icons through the SDK's HTTP client and keeps the last ones in memory.
 * Callbacks run on a worker thread, never on the UI thread.
 */
public class IconManager implements Injectable {
    public static final LruCache<String, Bitmap> icons = new LruCache<>(32);

    public final Context context;

    public IconManager(Context context) {
        this.context = context;
    }

    public void getData(final String url, final ITypedCallback<Bitmap> cb) {
        final Bitmap cached = url == null ? null : icons.get(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cached != null) {
                    cb.onSucceed(cached);
                    return;
                }
                Bitmap bitmap = load(url);
                if (bitmap == null) {
                    cb.onError(-1, "no image at " + url);
                    return;
                }
                icons.put(url, bitmap);
                cb.onSucceed(bitmap);
            }
        }, "IconManager").start();
    }

    public final Bitmap load(String url) {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.GET, url);
            request.setParser(new ByteArrayResponseParser());
            HttpResult result = RequestClient.getInstance(context).executeTask(request);
            if (result == null || !(result.getBody() instanceof byte[]))
                return null;
            byte[] bytes = (byte[]) result.getBody();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            BaseApplication.i("icon " + url + " failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getName() {
        return "IconManager";
    }

    @Override
    public void destroy() {
    }
}
