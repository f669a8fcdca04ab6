/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the extras and
 * picks the shared folder for the requested sound type, then opens the track's bytes through open.
 * From Android 10 on, the media store creates the entry and receives the bytes; before that, the
 * bytes are written to a file that is then registered in the media store. Once a content URI
 * exists, it becomes the system default for that type and a local broadcast reports success; any
 * IOException or RuntimeException becomes an ERROR broadcast instead.
 */
package com.gallelor.acv;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes AUDIO_ITEM the default sound of RINGTONE_TYPE: copies the track (an asset from
 * AUDIO_FOLDER, the cached file of a remote track, the file itself or its download) to the shared
 * folder of that type of sound, adds it to the media store as that type and sets it as the
 * default. It broadcasts RINGTONE_SET, or ERROR with the message of the step that failed.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and broadcast action is this prefix plus a short name, e.g. PREFIX +
     * "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.gallelor.acv.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type is treated as a ringtone; only alarm and notification get folders of
        // their own.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The copy is named after the URI's last path segment, e.g. a track at
            // .../show/ep1.mp3 is saved as ep1.mp3.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            // Opened before any media-store entry or file is created, so a track that can't be
            // read fails before either exists.
            final InputStream in = open(item, folder);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Each flag is true only for its matching type, and the entry is never marked as
            // music, so it is listed as that kind of sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store names the file in the shared folder and gives it to be written.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The insert comes first and the bytes go to the URI it returns; a null URI skips
                // the copy and is reported below.
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound != null) {
                    copy(in, getContentResolver().openOutputStream(sound));
                }
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Creating the folder is attempted only when it is missing; if that fails, the
                // request ends with an ERROR broadcast.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                final File file = new File(dir, name);
                // On older releases, the file is written first and then registered through its
                // DATA path.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (sound == null) {
                throw new IOException("Unable to add " + name + " to the media store");
            }
            // A runtime failure here is also caught below and sent as ERROR rather than ending the
            // worker.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            send(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            // Falls back to toString when the exception has no message, so ERROR always carries
            // text.
            send(new Intent(PREFIX + "ERROR").putExtra(AudioCacheService.ERROR_MESSAGE_ARG,
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    // The track's bytes, from where AudioService would play them.
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Sources are tried in order: bundled asset, cached copy, local path, then HTTP download;
        // the first that applies is used.
        if (item.isAsset()) {
            return getAssets().open(AudioService.assetPath(item, folder));
        }
        final String path = AudioService.cachedPath(item);
        // An empty cached path means the track has no cached copy.
        if (!path.isEmpty()) {
            return new FileInputStream(path);
        }
        if (!item.isUrl()) {
            return new FileInputStream(item.uri);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Any status but 200 fails with the code and message, e.g. "404 Not Found".
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream to) throws IOException {
        // try-with-resources closes both streams on success or failure, so callers must not use
        // them afterwards.
        try (InputStream from = in; OutputStream out = to) {
            final byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream; a 0-byte read just repeats the loop.
            while ((count = from.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
        }
    }

    private void send(Intent result) {
        // A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts, because an
        // intent with a category matches only filters that list it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
