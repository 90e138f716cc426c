/*
 * Keeps the cache's record of one track as plain mutable fields; copy() returns a separate record
 * holding the same values, so changing one leaves the other as it was.
 */
package com.ixlerel.dev921865.app1029735;

/**
 * What the cache knows of one track: whether its file is downloaded, where, and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public String filePath = "";
    public CacheState status = CacheState.NONE;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.downloaded = downloaded;
        copy.filePath = filePath;
        copy.status = status;
        copy.size = size;
        return copy;
    }
}
