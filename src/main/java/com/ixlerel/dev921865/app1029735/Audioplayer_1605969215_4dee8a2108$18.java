/*
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * genre and station status blanked. First it removes the progress dialog and clears the activity's
 * metadataTask and gettingTrackItem fields.
 */
package com.ixlerel.dev921865.app1029735;

final class Audioplayer_1605969215_4dee8a2108$18 implements Runnable {
    final Audioplayer_1605969215_4dee8a2108 activity;
    final AudioItem item;

    Audioplayer_1605969215_4dee8a2108$18(Audioplayer_1605969215_4dee8a2108 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer_1605969215_4dee8a2108.DIALOG_GETTING_TRACK_INFO);
        activity.metadataTask = null;
        activity.gettingTrackItem = null;
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        // Reset to 0 for each new item.
        activity.trackInfoScrollY = 0;
        // Set before showDialog so the dialog finds the info marked ready.
        activity.trackInfoReady = true;
        activity.showDialog(Audioplayer_1605969215_4dee8a2108.DIALOG_TRACK_INFO);
    }
}
