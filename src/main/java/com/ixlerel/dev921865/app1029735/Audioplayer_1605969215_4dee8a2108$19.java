package com.ixlerel.dev921865.app1029735;

import android.widget.Toast;

final class Audioplayer_1605969215_4dee8a2108$19 implements Runnable {
    final Audioplayer_1605969215_4dee8a2108 outer;

    Audioplayer_1605969215_4dee8a2108$19(Audioplayer_1605969215_4dee8a2108 audioplayer_) {
        outer = audioplayer_;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1605969215_4dee8a2108.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
