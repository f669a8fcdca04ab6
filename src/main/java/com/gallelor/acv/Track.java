package com.gallelor.acv;

/**
 * A live stream's status, as its server's status page gives it. A status of 0 means the stream is
 * offline.
 */
public class Track {

    private static final Track EMPTY = new Track("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    public Track(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one shared instance that stands for no status. */
    public static Track empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
