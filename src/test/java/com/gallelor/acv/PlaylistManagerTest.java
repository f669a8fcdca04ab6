/*
 * Drives the playlist managers of the four screens Audio504844, Audio504852, Audio504853 and
 * Audio504856 through their EXPAND, SAVE, LOAD and CANCEL actions and checks the status broadcasts
 * each sends. use selects a screen: it records the name that action, array and screenList build
 * their strings from, and re-registers the single receiver for that screen's broadcasts. Each
 * manager keeps its current playlist behind static methods, reached here through a Manager pair of
 * method references, so tearDown sets all four back to null. Tracks named in an M3U entry are
 * fetched from TrackServer on its port.
 */
package com.gallelor.acv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.gallelor.acv.stubs.TrackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Drives each screen's playlist manager as its screen does: the action strings and extras of the
 * screens' expandPlaylist, startPlaylistLoad and savePlaylist, the results read from the managers'
 * local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every manager extra name: STATUS, FILENAME, MAX_AGE_MILLISECS and the resource-id
     * extras all start with it.
     */
    private static final String EXTRA = "com.gallelor.acv.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000, a max age that a file saved moments
     * earlier is well within.
     */
    private static final long DAY = 86400000L;

    private final ServiceHost host = new ServiceHost();
    private Application context;
    private TrackServer server;
    private String screen;
    // "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "ERROR CANCELLED_EXPANDING", ...
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Keeps the part of the action after its last dot plus any STATUS extra; for example
     * com.gallelor.acv.Audio504853.PlaylistManager.broadcast.ERROR with status CANCELLED_LOADING
     * becomes "ERROR CANCELLED_LOADING".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            broadcasts.add(status == null ? action : action + " " + status);
        }
    };

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = new TrackServer(new File("stubs/tracks"));
        // Gives every source the player prepares a 2000 ms length, so the playback service in
        // expandSaveAndLoad can reach Playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        host.destroyAll();
        // aCancelStopsAnExpansionThatWaitsForItsM3u stops the server itself and leaves this field
        // null.
        if (server != null) {
            server.stop();
        }
        // The managers' playlists live in static state, so each is reset to null to keep one
        // test's list out of the next.
        for (String name : Arrays.asList("504844", "504852", "504853", "504856")) {
            managers(name).set.accept(null);
        }
    }

    /**
     * Pairs a manager's static setter and getter so tests reach any screen's current playlist the
     * same way.
     */
    private static final class Manager {
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Consumer<Playlist> set, Supplier<Playlist> get) {
            this.set = set;
            this.get = get;
        }
    }

    /**
     * Maps a screen number to its manager class; any number not listed, 504856 included, falls to
     * the Audio504856 manager.
     */
    private static Manager managers(String number) {
        switch (number) {
            case "504844":
                return new Manager(Audio504844_PlaylistManager::setCurrentPlaylist, Audio504844_PlaylistManager::getCurrentPlaylist);
            case "504852":
                return new Manager(Audio504852_PlaylistManager::setCurrentPlaylist, Audio504852_PlaylistManager::getCurrentPlaylist);
            case "504853":
                return new Manager(Audio504853_PlaylistManager::setCurrentPlaylist, Audio504853_PlaylistManager::getCurrentPlaylist);
            default:
                return new Manager(Audio504856_PlaylistManager::setCurrentPlaylist, Audio504856_PlaylistManager::getCurrentPlaylist);
        }
    }

    /**
     * Unregisters before registering again so the receiver listens only to the newly chosen
     * screen's actions; the loop in aLoadThatGivesNoPlaylistSaysWhy relies on this when it
     * switches managers.
     */
    private Manager use(String number) {
        screen = "Audio" + number;
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction("com.gallelor.acv." + screen + ".PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return managers(number);
    }

    private int array(String kind) {
        // Looks up an array resource by name, for example "Audio504853_track_titles" for kind
        // "titles"; getIdentifier returns 0 when there is no such resource.
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    private Intent action(String name) throws ClassNotFoundException {
        // Builds an explicit intent such as
        // com.gallelor.acv.Audio504853.PlaylistManager.action.LOAD for class
        // Audio504853_PlaylistManager, with the default file name Audio504853_playlist.json; a
        // later putExtra of FILENAME replaces that name.
        return new Intent("com.gallelor.acv." + screen + ".PlaylistManager.action." + name, null, context,
                Class.forName("com.gallelor.acv." + screen + "_PlaylistManager"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private Playlist.PlaylistExpander screenList() {
        // An expander with only the screen's id and name set; expandSaveAndLoad adds the resource
        // tracks with withResources before building.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "com.gallelor.acv." + screen;
        expander.name = screen + "/playlist_0";
        return expander;
    }

    // As expandPlaylist: the manager gets the list without its tracks, and the ids of the arrays.
    private void expand(Manager manager) throws ClassNotFoundException {
        // SAVE_AFTER_EXPANDING makes a successful expansion broadcast PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED, the pair the callers wait for.
        manager.set.accept(screenList().build());
        context.startService(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void load(long maxAge) throws ClassNotFoundException {
        context.startService(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private void awaitBroadcasts(String... expected) {
        // Waits until at least as many broadcasts as expected have arrived, then demands an exact
        // match, so an extra or misordered broadcast fails; clearing leaves the list empty for the
        // next step.
        host.await(Arrays.toString(expected), () -> broadcasts.size() >= expected.length);
        assertEquals(Arrays.asList(expected), broadcasts);
        broadcasts.clear();
    }

    /**
     * The screen's list, whose M3U entry the manager expands into the stub server's tracks, saves
     * and loads back; the playback service, playing a track of that list, takes each new form.
     */
    private void expandSaveAndLoad(String number) throws ClassNotFoundException {
        Manager manager = use(number);
        AudioService service = host.get(AudioService.class);
        // The service holds the unexpanded list and plays item 1, so the test can check that the
        // same item stays current as the list is replaced.
        service.setPlaylist(screenList().withResources(context, array("files"), array("titles"), array("descriptions"), array("types")).build());
        context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.gallelor.acv.extra.TRACK_INDEX", 1));
        host.await("playing", service::isPlaying);
        AudioItem playing = service.getCurrentItem();

        expand(manager);
        awaitBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist expanded = manager.get.get();
        String[] titles = context.getResources().getStringArray(array("titles"));
        // After expansion the first four titles keep their places and the M3U's two tracks follow
        // at positions 4 and 5, with the server's URLs.
        List<String> expected = new ArrayList<>(Arrays.asList(titles).subList(0, 4));
        expected.addAll(Arrays.asList("chime", "tone"));
        List<String> uris = new ArrayList<>();
        List<String> got = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            got.add(expanded.getItem(i).title);
            uris.add(expanded.uriAt(i));
        }
        assertEquals(expected, got);
        assertEquals(Arrays.asList(server.url("chime.wav"), server.url("tone.wav")), uris.subList(4, 6));
        // The service must adopt the very object the manager expanded, checked by identity, and
        // keep the playing item current in it.
        host.await("service has the expanded list", () -> service.getPlaylist() == expanded);
        assertTrue(playing.matches(expanded.getCurrentItem()));

        load(DAY);
        // A one-day max age accepts the file just saved.
        awaitBroadcasts("PLAYLIST_LOADED");
        Playlist loaded = manager.get.get();
        // Loading makes a new object equal in content to the expanded one, and the last item keeps
        // its REMOTE source through the file.
        assertTrue(loaded != expanded && loaded.matches(expanded));
        assertEquals(AudioItem.Source.REMOTE, loaded.getItem(5).source);
        host.await("service has the loaded list", () -> service.getPlaylist() == loaded);
        assertTrue(playing.matches(loaded.getCurrentItem()));
    }

    @Test
    public void manager504844ExpandsSavesAndLoads() throws ClassNotFoundException {
        expandSaveAndLoad("504844");
    }

    @Test
    public void manager504852ExpandsSavesAndLoads() throws ClassNotFoundException {
        expandSaveAndLoad("504852");
    }

    @Test
    public void manager504853ExpandsSavesAndLoads() throws ClassNotFoundException {
        expandSaveAndLoad("504853");
    }

    @Test
    public void manager504856ExpandsSavesAndLoads() throws ClassNotFoundException {
        expandSaveAndLoad("504856");
    }

    @Test
    public void aLoadThatGivesNoPlaylistSaysWhy() throws Exception {
        Manager manager = use("504853");
        // An empty list is saved under the default file name first, giving LOAD a file to find.
        manager.set.accept(screenList().build());
        context.startService(action("SAVE"));
        awaitBroadcasts("PLAYLIST_SAVED");

        // The age is that of the file, in real time.
        Thread.sleep(20);
        // A 10 ms max age after a 20 ms sleep makes the file too old, so the status is STALE.
        load(10);
        awaitBroadcasts("PLAYLIST_NOT_LOADED STALE");

        // A file name with no saved file gives NOT_FOUND.
        context.startService(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        awaitBroadcasts("PLAYLIST_NOT_LOADED NOT_FOUND");

        // A file that holds no playlist, on each manager.
        for (String number : Arrays.asList("504844", "504852", "504853", "504856")) {
            use(number);
            // openFileOutput followed by close leaves a zero-byte file under the manager's file
            // name, which every manager must report as ERROR_LOADING.
            context.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE).close();
            load(DAY);
            awaitBroadcasts("PLAYLIST_NOT_LOADED ERROR_LOADING");
        }
    }

    @Test
    public void aCancelStopsAnExpansionThatWaitsForItsM3u() throws Exception {
        Manager manager = use("504856");
        // The track server is stopped and the field nulled so tearDown skips it, freeing
        // TrackServer.PORT for a socket that accepts the M3U fetch but never answers.
        server.stop();
        server = null;
        try (ServerSocket silent = new ServerSocket()) {
            // Reuse-address lets the port be bound again right after the server released it.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), TrackServer.PORT));
            // accept gives up after 10 s rather than hanging the test if no fetch arrives.
            silent.setSoTimeout(10000);
            expand(manager);
            host.deliver();
            // The manager's M3U request is now connected and blocked waiting for a reply.
            Socket fetch = silent.accept();
            // A load queued behind the expansion reports the cancel too, before the manager stops.
            load(DAY);
            context.startService(action("CANCEL"));
            host.deliver();
            // While the fetch is blocked, the manager has not stopped itself.
            assertFalse(shadowOf(host.get(Audio504856_PlaylistManager.class)).isStoppedBySelf());
            // Closing both sockets ends the blocked fetch; the cancelled expansion and the queued
            // load then report in that order.
            silent.close();
            fetch.close();
            awaitBroadcasts("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING");
        }
        // The expansion was abandoned, so the manager's list is still the one expand set, with no
        // tracks.
        assertEquals(0, manager.get.get().size());
    }
}
