package com.gallelor.acv;

/**
 * Told of each change of an AudioCacheMap entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
