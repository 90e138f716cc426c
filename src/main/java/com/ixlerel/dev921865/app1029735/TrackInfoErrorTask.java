package com.ixlerel.dev921865.app1029735;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audioplayer_1605909977_e1396b3077 activity;

  TrackInfoErrorTask(Audioplayer_1605909977_e1396b3077 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audioplayer_1605909977_e1396b3077.DIALOG_GETTING_TRACK_INFO);
    // The progress dialog is dismissed first so it doesn't stay open behind the message.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
