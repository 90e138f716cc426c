/*
 * Answers whether the cache may act: keeping or deleting files depends only on external storage
 * being mounted, and downloading is always allowed.
 */
package com.ixlerel.dev921865.app1029735;

import android.os.Environment;

/**
 * When the cache may keep and fetch files: its folder is on external storage.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** Whether files may be downloaded into the cache folder or deleted from it. */
    public static boolean isAllowed() {
        return isStorageAvailable();
    }

    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only or removed volume gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads are not limited to any kind of network. */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
