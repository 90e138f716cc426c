package com.ixlerel.dev921865.app1029735;

final class Audioplayer_1605909978_22c53efa57$17 implements MetadataCallback {

    final Audioplayer_1605909978_22c53efa57 audioplayer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(Audioplayer_1605909978_22c53efa57.DIALOG_GETTING_TRACK_INFO);
        audioplayer.metadataTask = null;
        audioplayer.gettingTrackItem = null;
        audioplayer.trackInfoTitle = item.title;
        // A null trackInfo leaves empty strings rather than null, so the fields shown by the info
        // dialog are always non-null.
        if (trackInfo != null) {
            audioplayer.trackInfoArtist = trackInfo.artist;
            audioplayer.trackInfoAlbum = trackInfo.album;
            audioplayer.trackInfoYear = trackInfo.year;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.trackInfoScrollY = 0;
        // All track fields and this flag are set before showDialog, so the dialog is built from
        // the new values.
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(Audioplayer_1605909978_22c53efa57.DIALOG_TRACK_INFO);
    }

    Audioplayer_1605909978_22c53efa57$17(Audioplayer_1605909978_22c53efa57 player, AudioItem audioItem) {
        audioplayer = player;
        item = audioItem;
    }
}
