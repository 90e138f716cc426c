package com.ixlerel.dev921865.app1029735;

final class Audioplayer_1605969215_4dee8a2108$17 implements MetadataCallback {
    final Audioplayer_1605969215_4dee8a2108 outer;
    final AudioItem val$item;

    Audioplayer_1605969215_4dee8a2108$17(Audioplayer_1605969215_4dee8a2108 audioplayer_, AudioItem audioitem) {
        outer = audioplayer_;
        val$item = audioitem;
    }

    /**
     * The progress dialog is removed before the info dialog is shown. trackInfoReady is set before
     * showDialog so the dialog sees complete fields.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        outer.removeDialog(Audioplayer_1605969215_4dee8a2108.DIALOG_GETTING_TRACK_INFO);
        outer.metadataTask = null;
        outer.gettingTrackItem = null;
        outer.infoTitle = val$item.title;
        if (result != null) {
            outer.infoArtist = result.artist;
            outer.infoAlbum = result.album;
            outer.infoGenre = result.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // Comment is always cleared, whatever the result.
        outer.infoComment = "";
        outer.infoDescription = val$item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoReady = true;
        outer.showDialog(Audioplayer_1605969215_4dee8a2108.DIALOG_TRACK_INFO);
    }
}
