/*
 * Reports free storage in kilobytes from StatFs, preferring mounted external storage.
 */
package org.fenberex.obfuscated;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {
    public static long getExternalAvailableSpace(boolean fallbackToRoot){
        long space;
        String state = Environment.getExternalStorageState();
        File file = null;
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            file = Environment.getExternalStorageDirectory();
            space = getAvailableSpace(file.getPath());
        } else if (fallbackToRoot){
            space = getAvailableSpace("/");
        } else {
            // -1 marks unmounted external storage when fallbackToRoot is false; when it is true,
            // free space on the root filesystem is returned instead.
            space = -1;
        }
        return space;
    }

    // Available space in kilobytes
    public static long getAvailableSpace(String path){
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Multiplied as longs before dividing: 1000 blocks of 4096 bytes give 4096000 / 1024 =
        // 4000 KB.
        return availableBlocks * blockSize / 1024;
    }

    public static boolean isExternalStorageMounted(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
