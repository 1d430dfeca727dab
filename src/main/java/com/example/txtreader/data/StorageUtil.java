/*
 * Reports whether primary external storage is mounted and lists the storage roots the app can see,
 * each root once.
 */
package com.example.txtreader.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public class StorageUtil {

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The primary external storage first, then the root of every other mounted volume.
     */
    public static String[] getStoragePaths(Context context) {
        Set<String> paths = new LinkedHashSet<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (File dir : context.getExternalFilesDirs(null)) {
            // getExternalFilesDirs can hold null for a volume that is not available, so those
            // entries are skipped.
            if (dir != null) {
                String path = dir.getAbsolutePath();
                // A volume's app folder such as /storage/X/Android/data/pkg/files is cut to
                // /storage/X; a path without the marker is kept whole, and the set keeps only the
                // first copy of any repeated root.
                int appDir = path.indexOf("/Android/data/");
                paths.add(appDir > 0 ? path.substring(0, appDir) : path);
            }
        }
        return paths.toArray(new String[0]);
    }
}
