package com.gallelor.acv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as cached at PATH in the map of the cache file AUDIO_CACHE_FILENAME
 * (the registered one, else the file's own entries) and saves that file. Its broadcasts carry the
 * extras it was given. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.gallelor.acv.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.gallelor.acv.AudioCacheUpdater.broadcast.";

    // Set when the service is stopped; an update that has not written yet then reports CANCELLED.
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_ARG);
        String key = intent.getStringExtra(AudioCacheService.KEY_ARG);
        File file = getFileStreamPath(filename);
        String result;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            if (stopped) {
                result = "CANCELLED";
            } else {
                cache.setFilePath(key, intent.getStringExtra(AudioCacheService.PATH_ARG));
                cache.setCached(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                cache.writeTo(file);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent updated = new Intent(BROADCAST + result);
        updated.addCategory(Intent.CATEGORY_DEFAULT);
        updated.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updated);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
