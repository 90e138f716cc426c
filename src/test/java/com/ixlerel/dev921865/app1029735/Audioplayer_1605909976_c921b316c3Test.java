package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1605909976_c921b316c3Test extends AudioScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audioplayer_1605909976_c921b316c3.class;
    }

    @Override
    String slug() {
        return "evening";
    }

    /** Sharing is off by the screen's own settings. */
    @Override
    boolean shares() {
        return false;
    }

    /** An asset that cannot be opened shows its title and description only; no pending track shows a toast. */
    @Override
    public void trackInfoErrorPaths() {
        open();
        ((AudioItem) ((TrackListAdapter) list().getAdapter()).getItem(ASSET)).uri = "missing.wav";
        chooseRowItem(ASSET, R.string.audio_context_menu_track_info);
        assertEquals(title(ASSET), infoField(R.id.title_text));
        assertEquals("A short tone bundled with the app.", infoField(R.id.description_text));
        assertNull(infoField(R.id.artist_text));

        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
