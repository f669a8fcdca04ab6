/*
 * Holds a track's title, artist, album and year, each read once from a MediaMetadataRetriever
 * whose data source is already set, with missing tags turned into empty strings. release frees a
 * retriever, printing the stack trace of a failure rather than passing it on.
 */
package com.gallelor.acv;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags. A tag the track doesn't have is "".
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * The constructor leaves the retriever open, so callers free it here as a separate step once
     * the tags are read.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
