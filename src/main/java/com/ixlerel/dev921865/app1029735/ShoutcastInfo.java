/*
 * Holds one reading of a SHOUTcast station's status, which StreamInfoTask fills from the page's
 * comma-separated fields.
 */
package com.ixlerel.dev921865.app1029735;

/**
 * The status of a SHOUTcast station, as its 7.html page gives it.
 */
final class ShoutcastInfo {

    /**
     * Shared no-status instance; all numbers are 0 and the title is "".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    /** 1 while the station is on the air. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as "" and the parser always sets it to trimmed text, so readers need no null check.
     */
    String songTitle = "";

    /** Stands for no status; compared by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
