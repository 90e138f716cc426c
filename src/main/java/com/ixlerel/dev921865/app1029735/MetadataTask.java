/*
 * Base of the background lookups. TaskListener folds both lookup listener kinds into just
 * onFinished and onError, so a screen can serve either kind of task with one listener.
 */
package com.ixlerel.dev921865.app1029735;

import android.os.AsyncTask;

/**
 * A lookup of a track's details off the main thread; its result comes on the main thread.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * A listener for either kind of lookup that hears of a result or of its absence: a stream's
     * status as itself, a track's tags as the empty stream status, and no tags as an error.
     */
    abstract static class TaskListener implements StreamInfoTask.Listener, MetadataCallback {

        public abstract void onFinished(ShoutcastInfo result);

        public abstract void onError();

        @Override
        public final void onResult(ShoutcastInfo info) {
            onFinished(info);
        }

        /** A failed stream lookup also ends in onResult(null). */
        @Override
        public final void onError(String url, int code) {
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            if (info != null) {
                // A successful tag read is reported as an empty ShoutcastInfo, so the tags
                // themselves never reach onFinished.
                onFinished(ShoutcastInfo.empty());
            } else {
                onError();
            }
        }
    }
}
