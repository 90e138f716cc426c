/*
 * Tags read for one track.
 */
package com.ixlerel.dev921865.app1029735;

/**
 * A track's tags; a tag the track does not have is "".
 */
final class TrackInfo {
    /**
     * Each tag starts as "", so readers need not check for null.
     */
    String artist = "";
    String album = "";
    String year = "";
    String title = "";
    String genre = "";
}
