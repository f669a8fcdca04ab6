package com.gallelor.acv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files dir into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name, and then reports LOADED. Its broadcasts carry the
 * request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.gallelor.acv.AudioCacheLoader.broadcast.";

    // Set when the service is stopped; a load still running then reports CANCELLED.
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME_ARG);
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.readFrom(file);
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, cache);
                    result = "LOADED";
                }
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent loaded = new Intent(BROADCAST + result);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(loaded);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
