package com.ixlerel.dev921865.app1029735;

/**
 * Stream info listener for a single audio item; the loaded track info is passed back together with
 * that item.
 */
final class AudioplayerActivity$16 implements StreamInfoTask.Listener {

    AudioplayerActivity$16(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;

    }

    final AudioplayerActivity player;
    final AudioItem item;

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        player.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only a missing or unreadable status page updates the last status message; any other
        // code is ignored.
        if (errorCode == StreamInfoTask.NO_STATUS_PAGE || errorCode == StreamInfoTask.NOT_A_STATUS_PAGE) {
            player.lastStatusMessage = url;
        }
    }
}
