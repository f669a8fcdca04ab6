/*
 * Checks SetRingtoneService end to end under Robolectric. Each test starts the service with an
 * audio item and a sound type, then waits through ServiceHost until one local broadcast arrives
 * and inspects it. A success is checked against the media store entry that RingtoneManager reports
 * as that type's default, while an error is checked by its message. The host is started before
 * each test and destroyed after, and the registered cache is reset to null so no test sees
 * another's cache.
 */
package com.gallelor.acv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.gallelor.acv.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled by the receiver; set clears it before each start, so results.get(0) is the answer to
     * that start alone.
     */
    private final List<Intent> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        host.start();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if the filter lists every one of its categories, so this lets
        // broadcasts sent with the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        host.destroyAll();
        // Drops the cache the cached-track test registers, so a later test cannot copy a track
        // from it.
        AudioCacheService.registerCache(AudioService.AUDIO_CACHE_FILENAME, null);
    }

    // What the screens' setAsRingtone does, then the service's answer.
    private Intent set(AudioItem item, int type) {
        results.clear();
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Up to ten seconds, the host hands the start intent to the service and runs the main
        // looper so the service's broadcast reaches the receiver.
        host.await("the outcome", () -> !results.isEmpty());
        return results.get(0);
    }

    // The default sound of the type is a new media store entry of that kind, titled by the item, holding its bytes.
    private void assertSet(AudioItem item, int type, String flag, byte[] bytes) throws IOException {
        assertEquals(PREFIX + "RINGTONE_SET", set(item, type).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        try (Cursor entry = context.getContentResolver().query(sound, null, null, null, null);
             InputStream in = context.getContentResolver().openInputStream(sound)) {
            assertTrue(entry.moveToFirst());
            assertEquals(item.title, entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // Sums the four kind flags, so an entry flagged as both notification and music gives 2
            // and fails the next check.
            int kinds = 0;
            for (String kind : new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_MUSIC}) {
                kinds += entry.getInt(entry.getColumnIndexOrThrow(kind));
            }
            assertEquals(1, kinds);
            // The flag passed in must be the one set, which ties each RingtoneManager type to its
            // media store column.
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(flag)));
            assertArrayEquals(bytes, readAll(in));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at the end of the stream, so a read of zero bytes just loops again.
        while ((count = in.read(buffer)) >= 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void eachTypeOfSoundBecomesTheDefaultFromEachSource() throws IOException {
        byte[] tone = Files.readAllBytes(new File("src/main/assets/tone.wav").toPath());
        assertSet(new AudioItem("tone.wav", "Tone", "", "asset"), RingtoneManager.TYPE_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, tone);

        // The stub server started in setUp must serve tone.wav with the same bytes as the asset,
        // since both cases compare against tone.
        assertSet(new AudioItem("http://127.0.0.1:8642/tone.wav", "Remote tone", "", "remote"), RingtoneManager.TYPE_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, tone);

        // A cached track is copied from its file, not fetched again (the server has no such track).
        String url = "http://127.0.0.1:8642/cached.wav";
        File cached = new File(context.getFilesDir(), "cached.wav");
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        // The three bytes need not be valid audio, because only the copied bytes are compared.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(url, cached.getAbsolutePath());
        cache.setCached(url, true);
        AudioCacheService.registerCache(AudioService.AUDIO_CACHE_FILENAME, cache);
        assertSet(new AudioItem(url, "Cached", "", "remote"), RingtoneManager.TYPE_ALARM,
                MediaStore.Audio.AudioColumns.IS_ALARM, new byte[] {1, 2, 3});
    }

    @Test
    public void aTrackThatCannotBeReadGivesAnError() {
        Intent missingAsset = set(new AudioItem("missing.wav", "Missing", "", "asset"), RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", missingAsset.getAction());
        assertTrue(missingAsset.getStringExtra(AudioCacheService.ERROR_MESSAGE_ARG).contains("missing.wav"));

        // Same error broadcast, but reached through the stub server having no such track instead
        // of a missing asset.
        Intent notServed = set(new AudioItem("http://127.0.0.1:8642/missing.wav", "Missing", "", "remote"), RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", notServed.getAction());
        // For a track the server does not serve, the message begins with the HTTP status code.
        assertTrue(notServed.getStringExtra(AudioCacheService.ERROR_MESSAGE_ARG).startsWith("404"));
    }
}
