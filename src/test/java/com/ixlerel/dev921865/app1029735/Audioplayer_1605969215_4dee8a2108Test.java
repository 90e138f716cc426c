/*
 * Runs the podcast-screen checks on the garden screen, whose info dialog puts a file's genre in
 * the field the other screens use for its year. The override keeps the base check and then tests
 * both the genre value and the label of the year heading.
 */
package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1605969215_4dee8a2108Test extends ExpandableScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audioplayer_1605969215_4dee8a2108.class;
    }

    @Override
    String slug() {
        return "garden";
    }

    /** The info dialog shows a file's genre where the other screens show its year. */
    @Override
    void checkOnlineFileTags() {
        super.checkOnlineFileTags();
        assertEquals("A Genre", infoField(R.id.year_text));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The heading's text must be the genre label, so the caption and its value change
        // together.
        assertEquals(screen.getString(R.string.track_info_genre), ((TextView) dialog.findViewById(R.id.year_heading)).getText().toString());
    }
}
