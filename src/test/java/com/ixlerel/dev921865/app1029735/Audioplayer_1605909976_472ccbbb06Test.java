/*
 * Runs the podcast-screen checks on the morning screen, whose info dialog has no album field. It
 * also replaces the error-path test: the station lookup fails once and the station is then not
 * asked again, and an asset that points at a missing file makes its read fail. In every failing
 * case the progress dialog must end up closed.
 */
package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1605909976_472ccbbb06Test extends ExpandableScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audioplayer_1605909976_472ccbbb06.class;
    }

    @Override
    String slug() {
        return "morning";
    }

    /** This screen shows a file's title and description only. */
    @Override
    void checkOnlineFileTags() {
        assertNull(infoField(R.id.album_text));
    }

    /** A failed lookup closes the progress; a station that failed is not asked again. */
    @Override
    @Test
    public void trackInfoErrorPaths() {
        open();
        // An empty 404 answer for the station's page makes the track-info lookup fail.
        server.serve("/7.html", 404, "text/html", new byte[0], null);
        chooseRowItem(STATION, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog made for the lookup must be closed, not left showing, after the
        // failure.
        assertFalse(progress.isShowing());

        // A valid page is served now, but the dialog still shows the screen's own title and no
        // shoutcast field, because the station that failed is not fetched again.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,The Song</body></html>");
        chooseRowItem(STATION, R.string.audio_context_menu_track_info);
        assertEquals(title(STATION), infoField(R.id.title_text));
        assertNull(infoField(R.id.shoutcast_text));

        ((AudioItem) ((TrackListAdapter) list().getAdapter()).getItem(ASSET)).uri = "missing.wav";
        chooseRowItem(ASSET, R.string.audio_context_menu_track_info);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
