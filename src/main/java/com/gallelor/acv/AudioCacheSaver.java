package com.gallelor.acv;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered for FILENAME to that file in the app's files dir. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.gallelor.acv.AudioCacheSaver.broadcast.";

    // Set when the service is stopped; a save that has not written yet then reports CANCELLED.
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    // The notification of the saver and the updater while they run in the foreground.
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_DOWNLOAD_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME_ARG);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        Intent saved = new Intent(BROADCAST + result);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(AudioCacheService.FILENAME_ARG, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
