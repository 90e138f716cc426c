/*
 * Reads the podcast player's playback mode from the private "PodcastPreferences" shared
 * preferences.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.Context;

/**
 * The player settings kept for the podcast playlists.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * A missing PLAYBACK_MODE gives STREAM; a stored string that is not an exact PlaybackMode
     * constant name makes valueOf throw IllegalArgumentException.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
