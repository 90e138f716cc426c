/*
 * Describes the cache operations the screens rely on, keyed by track uri. The setters record an
 * item's status, size and pinned flag. preload and switchTo manage which cache file is current.
 * The download calls act on uris, and the queries report an item's state and the location of its
 * file.
 */
package com.ixlerel.dev921865.app1029735;

/**
 * What the screens ask of the offline audio cache. Items are keyed by their track's uri.
 */
public interface AudioCacheController {

    /**
     * Receives a key and its new state each time an item's status is set.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status);

    void setItemPinned(String key, boolean pinned);

    /** Merges a screen's older cache file into the current one, once. */
    void preload(String filename);

    /** Makes the named cache file the current one, loading it when it is not in memory. */
    void switchTo(String filename);

    boolean downloadItem(String uri);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);

    CacheItem getItem(String key);

    String getCacheDirectory();

    boolean isCached(String key);

    boolean hasItem(String key);

    String getFilePath(String key);

    String getFileName(String key);
}
