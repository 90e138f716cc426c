/*
 * Metadata callback that clears the pending lookup on the activity and opens the track info dialog
 * for the given item, filling artist, title and album from the result.
 */
package com.ixlerel.dev921865.app1029735;

final class AudioplayerActivity$17 implements MetadataCallback {

    AudioplayerActivity$17(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;

    }

    final AudioplayerActivity player;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Clearing metadataTask and gettingTrackItem marks that no lookup is pending any more.
        player.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        player.metadataTask = null;
        player.gettingTrackItem = null;
        player.infoName = item.title;
        // A null result still opens the dialog, with the three metadata fields left blank.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoTitle = trackInfo.title;
            player.infoAlbum = trackInfo.album;
        } else {
            player.infoArtist = "";
            player.infoTitle = "";
            player.infoAlbum = "";
        }
        player.infoShoutcast = "";
        player.infoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.infoDialogShown = true;
        player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
