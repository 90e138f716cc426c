/*
 * Holds the tests shared by screens whose playlist holds a podcast feed, run through the screen
 * class and slug that each subclass gives. The first open expands the feed and saves the playlist
 * to a file named from id(); a later open must show the same rows from that file even when the
 * feed fails. Refresh reads the feed at "/" + slug + ".rss" again. When the episodes shift, the
 * row that is playing must keep its playing state, and next must follow it.
 */
package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The jobs of an audio screen whose playlist holds a podcast feed: its manager loads, expands and
 * saves it, and refresh expands it again.
 */
public abstract class ExpandableScreenTest extends AudioScreenTest {

    /** The playlist once expanded: two tones, an online track, a station and two episodes. */
    static final int TRACKS = 6;

    @Test
    public void playlistComesFromTheManagerThenFromTheSavedFile() {
        open();
        assertEquals(TRACKS, list().getAdapter().getItemCount());
        assertEquals(title(ASSET), row(ASSET));
        assertEquals(title(5), row(5));
        assertTrue(app.getFileStreamPath(id() + "_playlist.json").exists());

        // The feed now answers 500, so the six rows seen after reopening can only come from the
        // saved file.
        server.serve("/" + slug() + ".rss", 500, "text/plain", new byte[0], null);
        reopen();
        assertEquals(TRACKS, list().getAdapter().getItemCount());
        assertEquals(title(5), row(5));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        open();
        assertTrue(hasMenuItem(R.id.refresh));
        // The feed now has three episodes instead of two, so refresh adds one row, at index 6.
        server.serve("/" + slug() + ".rss", "application/rss+xml",
                TestServer.feed(slug() + " show", slug() + "_episode_1", slug() + "_episode_2", slug() + "_episode_3"));
        menu(R.id.refresh);
        assertEquals(TRACKS + 1, list().getAdapter().getItemCount());
        assertEquals(title(6), row(6));
    }

    @Test
    public void refreshWhileAnEpisodePlaysKeepsItsRowPlaying() {
        open();
        tapRow(4);
        // A new episode 0 now comes first, so the episode played at row 4 moves to row 5; its
        // playing state must move with it, and next must then play row 6, which shows the title
        // row 5 had before.
        server.serve("/" + slug() + ".rss", "application/rss+xml",
                TestServer.feed(slug() + " show", slug() + "_episode_0", slug() + "_episode_1", slug() + "_episode_2"));
        menu(R.id.refresh);
        // Index 2 of playback_states is the label that a playing row shows.
        String playing = screen.getResources().getStringArray(R.array.playback_states)[2];
        assertEquals(playing, rowState(5));
        assertFalse(playing.equals(rowState(4)));
        tap(R.id.next);
        assertEquals(title(5), nowPlaying());
        assertEquals(playing, rowState(6));
    }

    /** The screen turns while an asset's info is still read and before its playlist is loaded again. */
    @Test
    public void rotationWhileAnAssetsInfoIsReadKeepsTheScreen() {
        open();
        // The item is selected through onContextItemSelected directly, so that rotate() rebuilds
        // the screen while the info read it starts is still pending.
        screen.onContextItemSelected(rowItem(ASSET, R.string.audio_context_menu_track_info));
        rotate();
        assertEquals(TRACKS, list().getAdapter().getItemCount());
    }
}
