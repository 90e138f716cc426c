package com.ixlerel.dev921865.app1029735;

/**
 * Receives stream info results for one captured item.
 */
final class Audioplayer_1605969215_4dee8a2108$16 implements StreamInfoTask.Listener {
    final Audioplayer_1605969215_4dee8a2108 activity;
    final AudioItem item;

    Audioplayer_1605969215_4dee8a2108$16(Audioplayer_1605969215_4dee8a2108 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only a missing or unreadable status page stores a message. Other codes leave
        // streamInfoError as it was.
        if (errorCode == StreamInfoTask.NO_STATUS_PAGE || errorCode == StreamInfoTask.NOT_A_STATUS_PAGE) {
            activity.streamInfoError = errorMsg;
        }
    }
}
