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
    // Only a missing or unreadable status page records the reason; any other error code is
    // dropped.
    if ((errorCode == StreamInfoTask.NO_STATUS_PAGE) || (errorCode == StreamInfoTask.NOT_A_STATUS_PAGE)) {
      activity.lastBadHtml = reason;
    }
  }
}
