/*
 * Called once a track's tags have been read, with null when reading failed.
 */
package com.ixlerel.dev921865.app1029735;

/**
 * Hears the tags of a track, or null when they could not be read.
 */
interface MetadataCallback {
    void onTrackInfo(TrackInfo info);
}
