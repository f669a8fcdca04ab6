/*
 * Robolectric tests of AudioCacheService and AudioCacheMap against a local TrackServer that serves
 * files from stubs/tracks. Each test binds the service through ServiceHost, selects a cache file,
 * and starts, cancels or deletes downloads. It then waits with host.await until the cache map or a
 * broadcast shows the result. savedReceiver records which cache files were written. restart acts
 * as a new process by destroying the services and unregistering both maps, and tearDown clears the
 * same registry so that no test sees another's maps.
 */
package com.gallelor.acv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.gallelor.acv.stubs.TrackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The two cache files the tests switch between; one test merges SCREEN's entries into SHARED.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String SCREEN = "Audio504844_cache.dat";

    private final ServiceHost host = new ServiceHost();
    private Application context;
    private TrackServer server;
    private String track;
    private AudioCacheService cache;
    /**
     * Filled by savedReceiver; tests wait on its contents instead of on timing.
     */
    private final List<String> savedFiles = new ArrayList<>();
    private final BroadcastReceiver savedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            savedFiles.add(intent.getStringExtra(AudioCacheService.FILENAME_ARG));
        }
    };

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        IntentFilter saved = new IntentFilter("com.gallelor.acv.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is bound, so no SAVED broadcast is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(savedReceiver, saved);
        server = new TrackServer(new File("stubs/tracks"));
        track = server.url("tone.wav");
        cache = bind();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(savedReceiver);
        host.destroyAll();
        server.stop();
        // Unregistering the process-wide maps keeps one test's entries out of the next.
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);
    }

    // As a screen binds it: the service comes from the binder's weak reference.
    private AudioCacheService bind() {
        LocalBinder<?> binder = (LocalBinder<?>) host.get(AudioCacheService.class).onBind(new Intent());
        return (AudioCacheService) binder.serviceRef.get();
    }

    private void downloadAndSave(String cacheFile) {
        cache.selectFile(cacheFile);
        // download returns true once the request is accepted but finishes later, hence the two
        // waits: first the cached flag, then the SAVED broadcast for this file.
        assertTrue(cache.download(track, false, false, null));
        host.await("the download", () -> cache.isFileCached(track));
        host.await("the saved index", () -> savedFiles.contains(cacheFile));
    }

    // A new process: the services are gone and nothing is held in memory.
    private AudioCacheService restart() {
        host.destroyAll();
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);
        return bind();
    }

    private Looper pauseDownloader() {
        // Pauses the IntentService worker's looper, read by field name, so queued downloads wait
        // until the test unpauses it.
        Looper worker = ReflectionHelpers.getField(host.get(FileDownloader.class), "mServiceLooper");
        shadowOf(worker).pause();
        return worker;
    }

    @Test
    public void downloadedTrackIsSavedAndLoadedBackInANewService() throws IOException {
        downloadAndSave(SHARED);
        File file = new File(cache.getFilePath(track));
        assertArrayEquals(Files.readAllBytes(new File("stubs/tracks/tone.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(track).state);

        // After restart nothing is held in memory, so the entry must come from the file saved by
        // downloadAndSave.
        AudioCacheService reloaded = restart();
        reloaded.selectFile(SHARED);
        host.await("the loaded index", () -> reloaded.isFileCached(track));
        assertEquals(file.getPath(), reloaded.getFilePath(track));
        assertEquals(track, reloaded.getItem(track).fileName);
    }

    @Test
    public void screenCacheIsMergedIntoTheSharedOneAndDeleted() {
        downloadAndSave(SCREEN);
        File screenFile = context.getFileStreamPath(SCREEN);

        AudioCacheService shared = restart();
        shared.selectFile(SHARED);
        // The merge runs asynchronously; the wait checks both that the entry arrives and that the
        // screen file is deleted.
        shared.requestMerge(SCREEN);
        host.await("the merge", () -> shared.isFileCached(track) && !screenFile.exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, shared.getItem(track).state);
    }

    @Test
    public void downloadStartedWithAutoplaySendsItsPendingIntent() {
        // A broadcast pending intent, so when it is sent it appears in the shadow's list of sent
        // broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(context, 1, new Intent("com.gallelor.acv.test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent("com.gallelor.acv.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        download.putExtra("com.gallelor.acv.extra.FROM_URI", track);
        download.putExtra("com.gallelor.acv.extra.AUTOPLAY", true);
        download.putExtra("com.gallelor.acv.extra.AUTOPLAY_INTENT", play);
        context.startService(download);

        host.await("the autoplay intent", () -> shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.gallelor.acv.test.PLAY".equals(sent.getAction())));
        // When the autoplay intent is seen, the file must already be cached.
        assertTrue(cache.isFileCached(track));
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        cache.selectFile(SHARED);
        // The worker stays paused so the cancel reaches the service while the download is still
        // queued; deliver runs the pending service work before unpausing.
        Looper worker = pauseDownloader();
        assertTrue(cache.enqueueDownload(track));
        cache.cancelDownload(track);
        host.deliver();
        shadowOf(worker).unPause();

        host.await("the cancel", () -> cache.getItem(track).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isFileCached(track));
        // After a cancel, neither the final file nor the temporary one may remain.
        assertFalse(new File(cache.getFilePath(track)).exists());
        assertFalse(new File(cache.getTempPath(track)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        downloadAndSave(SHARED);
        File file = new File(cache.getFilePath(track));

        Intent delete = new Intent("com.gallelor.acv.AudioCache.action.DELETE", null, context, AudioCacheService.class);
        delete.putExtra("com.gallelor.acv.extra.FROM_URI", track);
        context.startService(delete);

        host.await("the delete", () -> !cache.isFileCached(track));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(track).state);
    }

    @Test
    public void aDeleteEndingAfterAnotherSelectionAndTheServiceStopClearsItsOwnEntry() {
        downloadAndSave(SHARED);
        // Deletes run on a paused AsyncTask executor, so this delete finishes only after the
        // selection has moved to SCREEN and the services are gone; idling the main looper then
        // runs its completion.
        PausedExecutorService deletes = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(deletes);
        assertTrue(cache.deleteCached(track));
        cache.selectFile(SCREEN);
        host.destroyAll();
        deletes.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        // The entry is cleared in SHARED, the map it came from, and nothing appears in SCREEN's
        // map.
        assertFalse(AudioCacheService.getCache(SHARED).isFileCached(track));
        assertFalse(AudioCacheService.getCache(SCREEN).contains(track));
    }

    @Test
    public void theFirstSelectionKeepsTheEntriesHeldSoFar() {
        // The state is set before any file is selected; the first selectFile must keep it.
        cache.setItemState(track, CacheItem.CacheState.QUEUED);
        cache.selectFile(SHARED);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(track).state);
    }

    @Test
    public void htmlReplyIsRefused() {
        // The server's root URL returns a page rather than audio, so the download must end in
        // ERROR with no files left.
        String page = server.url("");
        cache.selectFile(SHARED);
        assertTrue(cache.download(page, false, false, null));

        host.await("the error", () -> cache.getItem(page).state == CacheItem.CacheState.ERROR);
        assertFalse(cache.isFileCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getTempPath(page)).exists());
    }

    @Test
    public void withoutAConnectionNothingIsDownloaded() {
        // With no active network, download refuses at once: no service starts and no entry is
        // created.
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        cache.selectFile(SHARED);
        host.deliver();

        assertFalse(cache.download(track, false, false, null));
        assertNull(shadowOf(context).getNextStartedService());
        assertFalse(cache.hasItem(track));
        // Nothing is downloading, so no download notification stays behind.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadForACacheFileNoLongerSelectedIsStoredInThatFile() throws Exception {
        cache.selectFile(SCREEN);
        Looper worker = pauseDownloader();
        assertTrue(cache.enqueueDownload(track));
        // The queued download still belongs to SCREEN; the worker is released only after SCREEN's
        // index is saved.
        cache.selectFile(SHARED);
        host.await("the screen's index", () -> savedFiles.contains(SCREEN));
        shadowOf(worker).unPause();

        host.await("the update", () -> AudioCacheService.getCache(SCREEN).isFileCached(track));
        assertFalse(cache.isFileCached(track));
        // A fresh map read from disk shows the entry reached the saved file, not just the
        // registered map.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(context.getFileStreamPath(SCREEN));
        assertTrue(saved.isFileCached(track));
        assertTrue(new File(saved.getFilePath(track)).exists());
    }

    @Test
    public void entriesPastTheCapacityAreDroppedWithTheirFiles() throws IOException {
        List<String> dropped = new ArrayList<>();
        // With capacity 1, adding the second entry evicts the first: the listener gets its key
        // with true, and its file is deleted.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> dropped.add(key + " " + success));
        File file = File.createTempFile("track", ".wav");
        map.setFilePath("first", file.getPath());
        map.setCached("first", true);
        map.setState("second", CacheItem.CacheState.QUEUED);

        assertFalse(map.contains("first"));
        assertFalse(file.exists());
        assertTrue(map.contains("second"));
        assertEquals(Arrays.asList("first true"), dropped);
    }
}
