/*
 * Adds up the bytes under the internal and external cache folders by walking them recursively, and
 * empties both folders the same way. Either folder may be null (no external storage) and then
 * counts as zero or is skipped.
 */
package com.ixnetro.lot.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/** The size of the app's cache folders, and their clearing. */
public final class CacheUtils {

    private CacheUtils() {
    }

    /** e.g. "0.00KB", "12.50KB", "1.20MB". */
    public static String getCacheSize(Context context) {
        // Both sizes are summed in bytes, and dividing by 1024.0 keeps the fraction: 1,258,291
        // bytes give 1228.8 KB, which is 1024 or more, so the result is "1.20MB".
        double kb = (size(context.getCacheDir()) + size(context.getExternalCacheDir())) / 1024.0;
        return kb < 1024 ? String.format(Locale.US, "%.2fKB", kb) : String.format(Locale.US, "%.2fMB", kb / 1024);
    }

    public static void clearCache(Context context) {
        delete(context.getCacheDir());
        delete(context.getExternalCacheDir());
    }

    /**
     * A plain file counts its length and a folder the sum of its children. A folder whose
     * listFiles() returns null counts as 0.
     */
    private static long size(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += size(child);
            }
        }
        return size;
    }

    /** Deletes what the folder holds, not the folder. */
    private static void delete(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // The child is emptied first because a folder must be empty before child.delete()
                // can remove it.
                delete(child);
                child.delete();
            }
        }
    }
}
