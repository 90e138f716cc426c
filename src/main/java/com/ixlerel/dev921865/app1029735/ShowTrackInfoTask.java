/*
 * Shows the track-info dialog using only the item's own title and description. It closes the
 * progress dialog, clears the pending metadata request, blanks the artist, album, year and
 * Shoutcast fields, resets the scroll, marks the info as showing and then opens the dialog.
 */
package com.ixlerel.dev921865.app1029735;

final class ShowTrackInfoTask implements Runnable {
  final Audioplayer_1605909977_e1396b3077 activity;
  final AudioItem item;

  ShowTrackInfoTask(Audioplayer_1605909977_e1396b3077 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audioplayer_1605909977_e1396b3077.DIALOG_GETTING_TRACK_INFO);
    activity.metadataTask = null;
    activity.gettingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audioplayer_1605909977_e1396b3077.DIALOG_TRACK_INFO);
  }
}
