/*
 * Checks how MetadataTask reads a live stream's status page into a Track, and how
 * LocalMetadataTask reads a local file's tags into a TrackInfo. Each status check goes through
 * loadStats, which runs the task and waits on the shared results list. The callback appends each
 * loaded track as an object and each error as a "url code" string. Pages come either from the stub
 * TrackServer on its fixed port or from a page server on a free port, whose reply is whatever the
 * page field holds when the request arrives.
 */
package com.gallelor.acv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.gallelor.acv.stubs.TrackServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String STREAM = "http://127.0.0.1:" + TrackServer.PORT + "/stream";

    private final ServiceHost host = new ServiceHost();
    private TrackServer server;
    private HttpServer pageServer;
    /**
     * The page server's handler reads this on each request, so setting it between loads changes
     * the next reply.
     */
    private String page;
    private final List<Object> results = new ArrayList<>();
    private final MetadataTask.TrackCallback statsCallback = new MetadataTask.TrackCallback() {
        @Override
        public void onTrackLoaded(Track track) {
            results.add(track);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    /**
     * Both servers are stopped here because TrackServer binds the same fixed port in every test,
     * and a server left running would block the next test's bind.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        if (pageServer != null) {
            pageServer.stop(0);
        }
    }

    /**
     * Waits until count results have arrived and returns the last one. When a load fails with an
     * error, the error string comes first, so with count 2 it sits at index 0 and the Track at
     * index 1.
     */
    private Track loadStats(String url, int count) {
        results.clear();
        new MetadataTask(statsCallback).execute(url);
        host.await("the status", () -> results.size() == count);
        return (Track) results.get(count - 1);
    }

    @Test
    public void liveStreamStatusNamesItsListenerAndSong() throws IOException {
        server = new TrackServer(new File("stubs/tracks"));
        try (InputStream stream = new URL(STREAM).openStream()) {
            // Reading a byte first makes the server count this connection as a listener before the
            // status page is requested, which the listener counts of 1 rely on.
            assertTrue(stream.read(new byte[4]) > 0);
            Track track = loadStats(STREAM, 1);
            assertTrue(track.status != 0);
            assertEquals(1, track.currentListeners);
            assertEquals(1, track.uniqueListeners);
            assertEquals(1, track.peakListeners);
            assertEquals(32, track.maxListeners);
            // The server reports byteRate * 8 / 1000, so 64 means the WAV header's byte rate lies
            // between 8000 and 8124.
            assertEquals(64, track.bitrate);
            // Either track may be playing when the status is requested, so both names are
            // accepted.
            assertTrue(track.getSongTitle(), Arrays.asList("chime", "tone").contains(track.getSongTitle()));
        }
    }

    @Test
    public void statusPageFieldsInOrderElseItsCodeThenEmpty() throws IOException {
        pageServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pageServer.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        pageServer.start();
        String stream = "http://127.0.0.1:" + pageServer.getAddress().getPort() + "/live/";
        // The fields map in the order current, status, peak, max, unique, bitrate, and everything
        // after the sixth comma, commas included, becomes the title.
        page = "<html><body>5,1,9,50,4,128,Band - Song, live</body></html>";
        Track track = loadStats(stream, 1);
        assertEquals(Arrays.asList(5, 1, 9, 50, 4, 128), Arrays.asList(track.currentListeners, track.status,
                track.peakListeners, track.maxListeners, track.uniqueListeners, track.bitrate));
        assertEquals("Band - Song, live", track.getSongTitle());

        // A page without the numeric fields gives error code -1, then the empty Track.
        page = "<html><body>Stream is down, 3</body></html>";
        assertSame(Track.empty(), loadStats(stream, 2));
        assertEquals(stream + " -1", results.get(0));

        server = new TrackServer(new File("stubs/tracks"));
        // TrackServer answers 404 for a path whose name holds a slash, and the task reports this
        // as -3.
        String refused = "http://127.0.0.1:" + TrackServer.PORT + "/other/stream";
        assertSame(Track.empty(), loadStats(refused, 2));
        assertEquals(refused + " -3", results.get(0));
    }

    @Test
    public void noServerGivesEmptyStatusWithoutError() {
        // No server listens on the fixed port in this test, so only the empty Track arrives, with
        // no onError call.
        assertSame(Track.empty(), loadStats(STREAM, 1));
    }

    @Test
    public void localTrackTagsAreReadAndAnUnreadableTrackGivesNone() {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String broken = "/sdcard/Music/broken.mp3";
        // Reading this data source throws, which the task turns into a null TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
        List<TrackInfo> infos = new ArrayList<>();
        new LocalMetadataTask(infos::add).execute(path);
        host.await("the tags", () -> infos.size() == 1);
        new LocalMetadataTask(infos::add).execute(broken);
        host.await("the failure", () -> infos.size() == 2);

        TrackInfo info = infos.get(0);
        // The album has no tag and comes back as an empty string.
        assertEquals(Arrays.asList("Song", "Band", "", "1999"), Arrays.asList(info.title, info.artist, info.album, info.year));
        assertNull(infos.get(1));
    }
}
