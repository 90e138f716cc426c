package com.ixlerel.dev921865.app1029735;

final class Audioplayer_1605969215_4dee8a2108$17 implements MetadataCallback {
    final Audioplayer_1605969215_4dee8a2108 activity;
    final AudioItem item;

    Audioplayer_1605969215_4dee8a2108$17(Audioplayer_1605969215_4dee8a2108 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    /**
     * The progress dialog is removed before the info dialog is shown. trackInfoReady is set before
     * showDialog so the dialog sees complete fields.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        activity.removeDialog(Audioplayer_1605969215_4dee8a2108.DIALOG_GETTING_TRACK_INFO);
        activity.metadataTask = null;
        activity.gettingTrackItem = null;
        activity.infoTitle = item.title;
        if (result != null) {
            activity.infoArtist = result.artist;
            activity.infoAlbum = result.album;
            activity.infoGenre = result.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The station status is always cleared, whatever the result.
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoReady = true;
        activity.showDialog(Audioplayer_1605969215_4dee8a2108.DIALOG_TRACK_INFO);
    }
}
