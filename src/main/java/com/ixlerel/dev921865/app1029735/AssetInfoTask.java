/*
 * Reads a bundled asset's tags on the task's background step and hands the resulting TrackInfo to
 * the callback in onPostExecute. Reading is delegated to ChannelInfoTask.read with a data source
 * set from the descriptor's offset and length, so only the asset's own byte range is read.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and closes its descriptor.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; any further arguments are ignored.
        AssetFileDescriptor afd = files[0];
        try {
            // The offset and length matter because an asset's descriptor can point into a larger
            // file; without them the whole file would be read.
            return ChannelInfoTask.read(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        } finally {
            try {
                // Closed in finally, so the descriptor is released even when reading throws.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Whatever doInBackground returned, including null, is passed on unchanged.
        callback.onTrackInfo(info);
    }
}
