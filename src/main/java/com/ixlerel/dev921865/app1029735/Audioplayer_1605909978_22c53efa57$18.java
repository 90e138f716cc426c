package com.ixlerel.dev921865.app1029735;

final class Audioplayer_1605909978_22c53efa57$18 implements Runnable {

    final Audioplayer_1605909978_22c53efa57 audioplayer;
    final AudioItem item;

    @Override
    public final void run() {
        audioplayer.removeDialog(Audioplayer_1605909978_22c53efa57.DIALOG_GETTING_TRACK_INFO);
        audioplayer.metadataTask = null;
        audioplayer.gettingTrackItem = null;
        // Artist, album and year are cleared so that values from a previously shown track do not
        // appear in the info dialog.
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.trackInfoScrollY = 0;
        // As in the metadata callback, fields and flag are set before showDialog builds the
        // dialog.
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(Audioplayer_1605909978_22c53efa57.DIALOG_TRACK_INFO);
    }

    Audioplayer_1605909978_22c53efa57$18(Audioplayer_1605909978_22c53efa57 player, AudioItem audioItem) {
        audioplayer = player;
        item = audioItem;
    }
}
