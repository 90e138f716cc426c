package com.ixlerel.dev921865.app1029735;

/**
 * Opens the info dialog with only the item's title and location; all metadata fields are cleared
 * first.
 */
final class AudioplayerActivity$18 implements Runnable {

    AudioplayerActivity$18(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;

    }

    final AudioplayerActivity player;
    final AudioItem item;

    @Override
    public final void run() {
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        AudioplayerActivity.access$5500(player);
        player.infoName = item.title;
        player.infoArtist = "";
        player.infoTitle = "";
        player.infoAlbum = "";
        player.infoDescription = "";
        player.infoLocation = item.location;
        AudioplayerActivity.access$5100(player);
        player.infoDialogShown = true;
        player.showDialog(2);
    }
}
