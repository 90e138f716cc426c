package com.ixlerel.dev921865.app1029735;

final class Audioplayer_1605969215_4dee8a2108$18 implements Runnable {
    final Audioplayer_1605969215_4dee8a2108 outer;
    final AudioItem val$item;

    Audioplayer_1605969215_4dee8a2108$18(Audioplayer_1605969215_4dee8a2108 audioplayer_, AudioItem audioitem) {
        outer = audioplayer_;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1605969215_4dee8a2108.DIALOG_GETTING_TRACK_INFO);
        outer.metadataTask = null;
        outer.gettingTrackItem = null;
        outer.infoTitle = val$item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = val$item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog so the dialog finds the info marked ready.
        outer.trackInfoReady = true;
        outer.showDialog(Audioplayer_1605969215_4dee8a2108.DIALOG_TRACK_INFO);
    }
}
