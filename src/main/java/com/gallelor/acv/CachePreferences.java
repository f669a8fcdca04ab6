package com.gallelor.acv;

/**
 * The cache settings the screens read. The app has no settings screen, so caching is always on,
 * and queued downloads go on where whole files may be downloaded (ConnectionChecker).
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return ConnectionChecker.isDownloadingAllowed();
    }
}
