/*
 * Ends a failed track-info lookup on the player by closing the progress dialog and showing a long
 * toast saying the track info could not be fetched.
 */
package com.ixlerel.dev921865.app1029735;

import android.widget.Toast;

final class Audioplayer_1605909978_22c53efa57$19 implements Runnable {

    final Audioplayer_1605909978_22c53efa57 audioplayer;

    @Override
    public final void run() {
        audioplayer.removeDialog(Audioplayer_1605909978_22c53efa57.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is removed before the message is shown.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1605909978_22c53efa57$19(Audioplayer_1605909978_22c53efa57 player) {
        audioplayer = player;
    }
}
