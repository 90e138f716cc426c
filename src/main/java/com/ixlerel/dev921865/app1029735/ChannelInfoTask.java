/*
 * Reads the artist, album, year, title and genre tags of a URL on a background thread and hands
 * the TrackInfo, or null, to the callback on the main thread. read() holds the tag reading, and a
 * Source decides how the retriever is opened; here that is the URL with no extra headers.
 */
package com.ixlerel.dev921865.app1029735;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an online file.
 */
final class ChannelInfoTask extends MetadataTask<String, TrackInfo> {

    interface Source {
        void open(MediaMetadataRetriever retriever);
    }

    private final MetadataCallback callback;

    ChannelInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first URL given to execute is read.
        return read(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** The tags of the source, or null when it cannot be read. */
    static TrackInfo read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.open(retriever);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on every path, so the retriever's resources are freed whether or not
                // the tags were read.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become empty strings, so a TrackInfo that was read never holds null fields.
        return value == null ? "" : value;
    }
}
