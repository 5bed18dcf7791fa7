package org.fenberex.dialmyapp.util;

import android.content.Context;

/**
 * Answers whether a profile's zipped web app is on the device: zips are profile assets that
 * PrefetchManager downloads into its cache.
 */
public class ZipCacheManager implements Injectable {
    public PrefetchManager prefetchManager;

    public ZipCacheManager(Context context) {
        prefetchManager = new PrefetchManager(context);
    }

    /**
     * The cached zip file, or null when it is not cached.
     */
    public Object getIfCached(String zipUrl) {
        return prefetchManager.getIfCached(zipUrl);
    }

    @Override
    public String getName() {
        return "ZipCacheManager";
    }

    @Override
    public void destroy() {
    }
}
