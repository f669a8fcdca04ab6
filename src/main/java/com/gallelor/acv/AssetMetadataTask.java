/*
 * Reads an asset's tags from its file descriptor and passes the resulting TrackInfo, or null when
 * the asset can't be read, to the callback. The retriever is released and the descriptor closed on
 * every path. A cancelled task calls onTaskCancelled instead of onTrackInfo.
 */
package com.gallelor.acv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its descriptor, which it closes.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's part of the file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The info must be built here, because the finally block releases the retriever right
            // after.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The asset can't be read.
            return null;
        } finally {
            TrackInfo.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    @Override
    protected void onCancelled() {
        callback.onTaskCancelled();
    }
}
