package com.ixlerel.dev921865.app1029735;

import android.widget.Toast;

final class Audioplayer_1605909978_22c53efa57$19 implements Runnable {

    final Audioplayer_1605909978_22c53efa57 audioplayer;

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1605909978_22c53efa57$19(Audioplayer_1605909978_22c53efa57 player) {
        audioplayer = player;
    }
}
