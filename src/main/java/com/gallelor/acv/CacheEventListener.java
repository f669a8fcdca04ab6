package com.gallelor.acv;

/**
 * Marks a listener of cache events; AudioCacheService implements it.
 */
public interface CacheEventListener {
}
