package com.gallelor.acv;

/**
 * Receives a track's tags from AssetMetadataTask or LocalMetadataTask.
 */
public interface TrackInfoCallback {
    /** The tags, or null when the track can't be read. */
    void onTrackInfo(TrackInfo info);

    default void onTaskCancelled() {
    }
}
