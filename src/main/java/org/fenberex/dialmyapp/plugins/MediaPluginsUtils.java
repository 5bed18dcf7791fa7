package org.fenberex.dialmyapp.plugins;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;

/**
 * Where the capture plugin's media files live, and their removal once the page has had time to
 * use them.
 */
public class MediaPluginsUtils {

    public static final String MEDIA_DIR = "dma_media";
    /** Captures older than this are deleted by the run that scheduleMediaFilesDelete schedules. */
    public static final long MEDIA_FILES_LIFETIME_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * The capture screens write and the capture tasks report the same file: one folder in the
     * app's cache, so the system may also reclaim it.
     */
    public static File getMediaFile(Context context, String fileName) {
        File dir = new File(context.getCacheDir(), MEDIA_DIR);
        dir.mkdirs();
        return new File(dir, fileName);
    }

    /**
     * After MEDIA_FILES_LIFETIME_MS, deletes the media files that are older than that by then, so a
     * capture made in between is kept.
     */
    public static void scheduleMediaFilesDelete(final Context context) {
        final File dir = new File(context.getCacheDir(), MEDIA_DIR);
        InjectingRef.getApplicationInstance(context).executeDelayed(new Runnable() {
            @Override
            public void run() {
                deleteMediaFilesOlderThan(dir, System.currentTimeMillis() - MEDIA_FILES_LIFETIME_MS);
            }
        }, MEDIA_FILES_LIFETIME_MS, TimeUnit.MILLISECONDS);
    }

    public static void deleteMediaFilesOlderThan(File dir, long time) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.lastModified() < time && file.delete()) {
                BaseApplication.i("MediaPluginsUtils: deleted " + file.getName());
            }
        }
    }
}
