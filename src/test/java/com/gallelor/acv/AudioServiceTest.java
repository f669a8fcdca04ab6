/*
 * Exercises AudioService as the app's screens drive it: a test gives the bound service a Playlist,
 * sends play, pause, next, previous or stop intents through startService, then reads the outcome
 * from the service's getters and from the local broadcasts it sends. Robolectric's
 * ShadowMediaPlayer gives every data source a length of DURATION milliseconds and records each
 * source it prepares in played, so idling the main looper by DURATION runs a track to its end. The
 * receiver flattens each broadcast into a short string in broadcasts, which lets tests assert the
 * exact order of state, title and error events. The audio cache is registered through a static
 * call, so tearDown clears it along with the service host and the track server.
 */
package com.gallelor.acv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.gallelor.acv.stubs.TrackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Track length in milliseconds that the media info provider reports for every source; endTrack
     * idles the clock by exactly this much, and the first test expects getDuration to return it.
     */
    private static final int DURATION = 2000;

    /**
     * Owns the service instances the tests use; destroyAll in tearDown ends them after each test.
     */
    private final ServiceHost host = new ServiceHost();
    private Application context;
    private TrackServer server;
    private AudioService service;
    /**
     * Every DataSource the player is asked to prepare, in order; its size tells how many times a
     * track was actually loaded, for example still 1 after a pause and resume of the same track.
     */
    private final List<DataSource> played = new ArrayList<>();
    // "STATE_CHANGED Playing", "NOW_PLAYING_TEXT_CHANGED One", "ERROR <message>", ...
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Cuts the package prefix off the action and appends the first non-null extra, so a
     * TRACK_CHANGED broadcast with none of the three extras is recorded bare as "TRACK_CHANGED".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring("com.gallelor.acv.broadcast.".length());
            String extra = intent.getStringExtra("com.gallelor.acv.extra.STATE");
            // The extras are tried in the order state, now-playing text, error message, so a
            // broadcast carrying more than one is recorded with the first found.
            if (extra == null) {
                extra = intent.getStringExtra("com.gallelor.acv.extra.NOW_PLAYING_TEXT");
            }
            if (extra == null) {
                extra = intent.getStringExtra("com.gallelor.acv.extra.ERROR_MESSAGE");
            }
            broadcasts.add(extra == null ? action : action + " " + extra);
        }
    };

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = new TrackServer(new File("stubs/tracks"));
        // Every prepared source is logged and given DURATION milliseconds with a preparation delay
        // of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
        IntentFilter filter = new IntentFilter();
        // Listens for the four broadcasts the tests assert on; the default category is added so
        // broadcasts that carry it still match the filter.
        for (String action : Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction("com.gallelor.acv.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // As a screen binds it: the service comes from the binder's weak reference.
        LocalBinder<?> binder = (LocalBinder<?>) host.get(AudioService.class).onBind(new Intent("com.gallelor.acv.audio.action.START"));
        // The binder holds the service only weakly, so the test keeps it in a field to keep it
        // reachable for the whole test.
        service = (AudioService) binder.serviceRef.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        host.destroyAll();
        server.stop();
        // Clears the cache entry that aCachedTrackPlaysFromItsFile registers, so its cached file
        // cannot affect later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Every item points at the same asset file "tone.wav" and differs only by title; the playlist
     * id names the Audio504844 screen class, which the notification test expects the notification
     * to open.
     */
    private static Playlist assets(String... titles) {
        List<AudioItem> items = new ArrayList<>();
        for (String title : titles) {
            items.add(new AudioItem("tone.wav", title, "", "asset"));
        }
        return new Playlist("com.gallelor.acv.Audio504844", "Audio504844/playlist_0", items);
    }

    // What a screen does: hand over its playlist, then start the service with the action.
    private void send(String action, int index) {
        // The index travels as the TRACK_INDEX extra; pause, next, previous and stop are sent with
        // 0, and the tests expect them to act on the current track.
        context.startService(new Intent(action, null, context, AudioService.class)
                .putExtra("com.gallelor.acv.extra.TRACK_INDEX", index));
    }

    /**
     * Zeroes startPosition and turns auto-resume off before sending play, so every run starts
     * under the same settings, then waits until the service reports playing, which later
     * assertions on title, duration and position depend on.
     */
    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoResume(false);
        send(service.getPlayAction(), index);
        host.await("playing", () -> service.isPlaying());
    }

    private void endTrack() {
        // Advances the main looper's clock by one track length, which runs the playing track to
        // its end and lets the service handle its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void playsAnAssetInTheForegroundWithItsTitle() {
        // Index 1 of ["One", "Two"] is "Two", so the title, broadcasts and notification all
        // concern the second item.
        play(assets("One", "Two"), 1);

        assertEquals("Two", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());
        // The track change and new title are announced before the player goes from Preparing to
        // Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), broadcasts);
        // The state is mirrored on the playlist object as well as on the service.
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent opens the screen named by the playlist id and flags
        // that it came from the notification.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.gallelor.acv.Audio504844", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesAndStops() {
        Playlist playlist = assets("One");
        play(playlist, 0);
        // Half a second of playback, so the paused position is a known 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        send(service.getPauseAction(), 0);
        host.await("paused", () -> service.isPaused());
        int position = service.getCurrentPosition();
        assertEquals(500, position);
        assertTrue(shadowOf(service).isForegroundStopped());

        // The play button sends the current index again: the track goes on where it was.
        play(playlist, 0);
        // A play on the current index resumes: the position is unchanged and played still holds
        // only the source from the first play.
        assertEquals(position, service.getCurrentPosition());
        assertEquals(1, played.size());

        send(service.getStopAction(), 0);
        host.await("stopped", () -> service.isStopped());
        // After stop the service reports position -1 and an empty title, and it has stopped
        // itself.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = assets("One", "Two", "Three");
        // Starts on the last of three tracks, index 2.
        play(playlist, 2);

        // At the end of the list a manual next stays with repeat off, and wraps with ALL_TRACKS.
        send(service.getNextAction(), 0);
        // Nothing should change here, so there is no new state to wait for; the intent is
        // delivered and the index is checked still at 2.
        host.deliver();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), 0);
        // With ALL_TRACKS, next from index 2 wraps to index 0 ("One"), and previous from index 0
        // wraps back to "Three".
        host.await("wrapped", () -> service.isPlaying() && "One".equals(service.getNowPlayingText()));
        send(service.getPreviousAction(), 0);
        host.await("back to the last", () -> service.isPlaying() && "Three".equals(service.getNowPlayingText()));

        // Previous from "Three" steps back to "Two" without wrapping.
        send(service.getPreviousAction(), 0);
        host.await("previous", () -> service.isPlaying() && "Two".equals(service.getNowPlayingText()));

        // ONE_TRACK repeats only at a track's own end; a manual next moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getNextAction(), 0);
        host.await("manual next", () -> service.isPlaying() && "Three".equals(service.getNowPlayingText()));

        // Shuffled, the playing track stays current, and next walks the new order.
        playlist.shuffle();
        // shuffle reorders the list but leaves "Three" as the current item.
        assertEquals("Three", playlist.getCurrentItem().title);
        List<String> heard = new ArrayList<>();
        // Plays index 0 of the shuffled order, then next twice; the titles heard must match
        // positions 0, 1 and 2 of the new order.
        play(playlist, 0);
        heard.add(service.getNowPlayingText());
        for (int i = 1; i < 3; i++) {
            // A final copy of i for the lambda below.
            final int index = i;
            send(service.getNextAction(), 0);
            host.await("track " + i, () -> service.isPlaying() && playlist.getCurrentIndex() == index);
            heard.add(service.getNowPlayingText());
        }
        assertEquals(Arrays.asList(playlist.getItem(0).title, playlist.getItem(1).title, playlist.getItem(2).title), heard);
        // Three distinct titles: no track was heard twice.
        assertEquals(3, new HashSet<>(heard).size());
    }

    @Test
    public void previousWithNoCurrentTrackPlaysNothing() {
        // The playlist is set but nothing has played, so previous has no current track to step
        // back from.
        service.setPlaylist(assets("One", "Two"));
        send(service.getPreviousAction(), 0);
        host.deliver();
        // Runs any posted work so that a late error or state change would show up before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // No broadcast may be an error; the whole broadcast list is the failure message.
        assertFalse(broadcasts.toString(), broadcasts.stream().anyMatch(broadcast -> broadcast.startsWith("ERROR")));
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackEndMovesOnAndTheListEndStops() {
        Playlist playlist = assets("One", "Two");
        // Repeat mode is set on the playlist field before play; later changes go through the
        // service.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(playlist, 0);
        // With ONE_TRACK, the end of "One" starts "One" again.
        endTrack();
        host.await("repeated", () -> service.isPlaying());
        assertEquals("One", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the end of "One" moves on to "Two".
        endTrack();
        host.await("second track", () -> service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());

        // The end of "Two", the last item, stops playback; the index stays at 1 and the stop is
        // the last broadcast.
        endTrack();
        host.await("stopped", () -> service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("STATE_CHANGED Stopped", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void aCachedTrackPlaysFromItsFile() throws IOException {
        // A cache whose entry maps the server URL of tone.wav to a one-byte local file, marked as
        // cached.
        String url = server.url("tone.wav");
        File file = new File(context.getFilesDir(), "cached.wav");
        Files.write(file.toPath(), new byte[] {1});
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(url, file.getAbsolutePath());
        cache.setCached(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // Preparing the URL itself would throw, so the test passes only if the service gives the
        // player the file path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not to be streamed"));

        play(new Playlist("owner", "list", new ArrayList<>(Arrays.asList(new AudioItem(url, "Cached", "", "remote")))), 0);

        // The first source prepared is the cached file's path.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), played.get(0));
        assertFalse(service.isStreaming());
    }

    @Test
    public void aUrlThatFailsGivesAnError() {
        String url = server.url("missing.wav");
        // Preparing this URL fails with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("404"));
        service.setPlaylist(new Playlist("owner", "list", new ArrayList<>(Arrays.asList(new AudioItem(url, "Gone", "", "remote")))));
        send(service.getPlayAction(), 0);
        // Waits for the error, whose message names the item's title.
        host.await("error", () -> broadcasts.contains("ERROR Unable to play Gone"));

        // Stopped comes first, so a screen's title keeps the message.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Gone"),
                broadcasts.subList(broadcasts.size() - 2, broadcasts.size()));
        // The service ends in the stopped state.
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilItIsLoaded() {
        // The service holds a different playlist, so a play for the Audio504852 id cannot start
        // from it.
        service.setPlaylist(assets("Other"));
        Intent load = new Intent("load").setClassName(context, "com.gallelor.acv.Audio504852_PlaylistManager");
        // onStartCommand is called directly with a play intent that names a playlist id and
        // carries a PendingIntent that loads it.
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.gallelor.acv.extra.TRACK_INDEX", 1)
                .putExtra("com.gallelor.acv.extra.PLAYLIST_ID", "com.gallelor.acv.Audio504852")
                .putExtra("com.gallelor.acv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0)), 0, 1);

        // Instead of playing, the service fires the load intent and stays stopped.
        assertEquals("load", shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = assets("A", "B");
        loaded.id = "com.gallelor.acv.Audio504852";
        // Once a playlist with the matching id arrives through the static onPlaylistLoaded, the
        // waiting index 1 plays ("B") and the loaded list becomes the service's.
        AudioService.onPlaylistLoaded(loaded);
        host.await("playing", () -> service.isPlaying());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(loaded, service.getPlaylist());
    }
}
