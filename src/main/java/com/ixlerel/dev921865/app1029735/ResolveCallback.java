package com.ixlerel.dev921865.app1029735;

final class ResolveCallback implements StreamInfoTask.Listener {
  final Audioplayer_1605909977_e1396b3077 activity;
  final AudioItem item;

  ResolveCallback(Audioplayer_1605909977_e1396b3077 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    activity.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String reason, int errorCode) {
    // Only codes -3 and -1 record the reason; any other error code is dropped.
    if ((errorCode == -3) || (errorCode == -1)) {
      activity.lastBadHtml = reason;
    }
  }
}
