/*
 * Runnable that dismisses the track info progress dialog and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.ixlerel.dev921865.app1029735;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

    AudioplayerActivity$19(final AudioplayerActivity audioplayer) {
        player = audioplayer;

    }

    final AudioplayerActivity player;

    @Override
    public final void run() {
        player.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
