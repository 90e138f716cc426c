package com.ixlerel.dev921865.app1029735;

final class ResolveCallback implements StreamInfoTask.Listener {
  final Audioplayer_1605909977_e1396b3077 activity;
  final AudioItem item;

  ResolveCallback(Audioplayer_1605909977_e1396b3077 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResolved(ShoutcastInfo info) {
    Audioplayer_1605909977_e1396b3077.prepareTrackInfo(activity, item, info);
  }

  @Override
  public final void onResolveError(String reason, int errorCode) {
    // Only codes -3 and -1 record the reason; any other error code is dropped.
    if ((errorCode == -3) || (errorCode == -1)) {
      activity.resolveErrorReason = reason;
    }
  }
}
