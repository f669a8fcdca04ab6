package com.gallelor.acv;

/**
 * Holds the callback through which MetadataTask reports a live stream's status.
 */
public final class ListenerStatsLoader {

    private ListenerStatsLoader() {
    }

    public interface PlaybackCallback {
        /** The stream's status, or Track.empty() when there is none. */
        void onTrackLoaded(Track track);

        /**
         * The server refused the status page (-3) or gave one that can't be parsed (-1). The task
         * then reports Track.empty().
         */
        default void onError(String url, int code) {
        }

        default void onTaskCancelled() {
        }
    }
}
