/*
 * Runs the shared audio-screen checks of AudioScreenTest against AudioplayerActivity, whose
 * playlist is fixed by its own resource arrays instead of being built by a playlist manager. The
 * class supplies the screen class and slug that the base tests use. It adds one test for the fixed
 * list, and it widens the info-dialog check so that the year field shows the title tag.
 */
package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest extends AudioScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return AudioplayerActivity.class;
    }

    @Override
    String slug() {
        return "night";
    }

    /** The playlist holds no feed: it comes from the screen's arrays, with no manager and no refresh. */
    @Test
    public void playlistComesFromItsArrays() {
        open();
        // Four rows, one for each entry of the screen's arrays; nothing is added from a feed.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(title(STATION), row(STATION));
        assertFalse(hasMenuItem(R.id.refresh));
        // The file name is id() plus "_playlist.json", the same name the podcast screens save to,
        // so a missing file shows that nothing was saved.
        assertFalse(app.getFileStreamPath(id() + "_playlist.json").exists());
    }

    /** The info dialog shows a file's title tag where the other screens show its year. */
    @Override
    void checkOnlineFileTags() {
        super.checkOnlineFileTags();
        assertEquals("A Title Tag", infoField(R.id.year_text));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The heading's label is checked as well as the value, so the field's text and its caption
        // must change together.
        assertEquals(screen.getString(R.string.track_info_title_tag), ((TextView) dialog.findViewById(R.id.year_heading)).getText().toString());
    }
}
