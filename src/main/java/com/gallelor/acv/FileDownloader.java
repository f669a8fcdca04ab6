/*
 * Downloads one file per queued intent on the IntentService worker thread, writing into a temp
 * file that is renamed onto the target path only after the whole body has arrived. Each stage is
 * reported as a local broadcast. A cancel is recorded on the main thread in a concurrent set that
 * the worker reads between buffer reads.
 */
package com.gallelor.acv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, through the temp path beside it. Each
 * broadcast carries the extras of the download it reports. A CANCEL takes effect at once, for the
 * download of its URI that is queued or running.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.gallelor.acv.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.gallelor.acv.FileDownloader.broadcast.";

    // Bytes read between two PROGRESS broadcasts.
    private static final int PROGRESS_STEP = 64 * 1024;

    // URIs whose downloads are cancelled; the CANCEL's own turn in the queue clears its URI, once
    // every download started before it has been handled.
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent joins the queue, so the worker sees the mark during a
        // running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.FROM_URI_ARG));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_ARG);
        // Removing the URI here lets a download of it that was queued after the cancel run
        // normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        // A download that was queued before the cancel ends here without opening a connection.
        if (cancelled.contains(fromUri)) {
            send(result("CANCELLED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));

        String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_ARG);
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.ACCEPT_HEADER_ARG);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 goes through the catch below as ERROR; for example, a 404
            // gives the message "404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Keeps only the lower-cased media type, so "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.UNACCEPTABLE_MIME_TYPES_ARG);
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable Content-Type " + type);
            }

            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long read = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The check before each read stops a cancelled download within one buffer.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    read += count;
                    // With full 8192-byte reads, PROGRESS is sent every eight reads: at 65536
                    // bytes, then at 131072.
                    if (read - reported >= PROGRESS_STEP) {
                        reported = read;
                        send(result("PROGRESS", intent)
                                .putExtra(AudioCacheService.PROGRESS_BYTES_ARG, read)
                                .putExtra(AudioCacheService.TOTAL_BYTES_ARG, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // A cancel that arrives after the last read still wins, and the partial file is
            // removed.
            if (cancelled.contains(fromUri)) {
                temp.delete();
                send(result("CANCELLED", intent));
            } else if (temp.renameTo(new File(toPath))) {
                send(result("DOWNLOADED", intent));
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            // The message falls back to toString when the exception has no message.
            temp.delete();
            send(result("ERROR", intent).putExtra(AudioCacheService.ERROR_MESSAGE_ARG,
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(String name, Intent request) {
        Intent result = new Intent(BROADCAST + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the broadcast to its download.
        result.putExtras(request);
        return result;
    }

    private void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
