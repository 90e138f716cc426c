package com.ixlerel.dev921865.app1029735;

final class TrackInfoReceiver implements MetadataCallback {
  final Audioplayer_1605909977_e1396b3077 activity;
  final AudioItem item;

  TrackInfoReceiver(Audioplayer_1605909977_e1396b3077 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is dismissed before dialog 2 opens. With a null trackInfo, artist, album and year
    // are cleared so values from the previous track don't remain.
    activity.removeDialog(3);
    Audioplayer_1605909977_e1396b3077.stopRefreshSpin(activity);
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audioplayer_1605909977_e1396b3077.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    Audioplayer_1605909977_e1396b3077.startRefreshSpin(activity);
    activity.showDialog(2);
  }
}
