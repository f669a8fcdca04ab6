package com.gallelor.acv;

/**
 * One entry of an AudioCacheMap: the cached file of a track and its state.
 */
public class CacheItem {

    /**
     * The download states written by AudioCacheService and the playback marks written by the
     * screens share one field.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    // The item's key (the track's download URI), the name that getFilePath resolves.
    public String fileName = "";
    public String filePath = "";
    public int position;
    // true while the file at filePath holds the whole download.
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.filePath = filePath;
        item.position = position;
        item.downloaded = downloaded;
        item.state = state;
        return item;
    }
}
