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
    // The progress dialog is dismissed before the info dialog opens. With a null trackInfo,
    // artist, album and year are cleared so values from the previous track don't remain.
    activity.removeDialog(Audioplayer_1605909977_e1396b3077.DIALOG_GETTING_TRACK_INFO);
    activity.metadataTask = null;
    activity.gettingTrackItem = null;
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
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audioplayer_1605909977_e1396b3077.DIALOG_TRACK_INFO);
  }
}
