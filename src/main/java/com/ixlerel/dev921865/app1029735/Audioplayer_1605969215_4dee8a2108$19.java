/*
 * Removes the track info progress dialog and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.ixlerel.dev921865.app1029735;

import android.widget.Toast;

final class Audioplayer_1605969215_4dee8a2108$19 implements Runnable {
    final Audioplayer_1605969215_4dee8a2108 activity;

    Audioplayer_1605969215_4dee8a2108$19(Audioplayer_1605969215_4dee8a2108 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer_1605969215_4dee8a2108.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
