package com.ixlerel.dev921865.app1029735;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audioplayer_1605909977_e1396b3077 activity;

  TrackInfoErrorTask(Audioplayer_1605909977_e1396b3077 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first so it doesn't stay open
    // behind the message.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
