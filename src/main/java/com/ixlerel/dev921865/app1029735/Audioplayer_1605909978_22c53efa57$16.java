package com.ixlerel.dev921865.app1029735;

final class Audioplayer_1605909978_22c53efa57$16 implements StreamInfoTask.Listener {

    final Audioplayer_1605909978_22c53efa57 audioplayer;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        audioplayer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only a missing or unreadable status page keeps the HTML in lastBadHtml. Any other error
        // code is dropped with no effect.
        if (errorCode == StreamInfoTask.NO_STATUS_PAGE || errorCode == StreamInfoTask.NOT_A_STATUS_PAGE) {
            audioplayer.lastBadHtml = html;
        }
    }

    Audioplayer_1605909978_22c53efa57$16(Audioplayer_1605909978_22c53efa57 player, AudioItem audioItem) {
        audioplayer = player;
        item = audioItem;
    }

}
