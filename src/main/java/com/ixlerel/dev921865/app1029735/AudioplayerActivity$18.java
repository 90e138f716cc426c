/*
 * Ends a pending track info lookup on the activity without a result, then shows the info dialog
 * for the item.
 */
package com.ixlerel.dev921865.app1029735;

/**
 * Opens the info dialog with only the item's title and description; all metadata fields are cleared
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
        // Dismisses the progress dialog and clears metadataTask and gettingTrackItem, the same
        // steps the metadata callback takes, so no lookup is left pending.
        player.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        player.metadataTask = null;
        player.gettingTrackItem = null;
        player.infoName = item.title;
        player.infoArtist = "";
        player.infoTitle = "";
        player.infoAlbum = "";
        player.infoShoutcast = "";
        player.infoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.infoDialogShown = true;
        player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
