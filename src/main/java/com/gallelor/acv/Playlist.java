package com.gallelor.acv;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its current index (-1 for none) and its play modes. id holds the
 * owner screen's class name and name the list's key, so the two tell one logical list.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    // Why the list moves on: a user's request, or the end of the track that was playing.
    public enum Reason {
        MANUAL, TRACK_END
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public String id = "";
    public String name = "";
    // Asset tracks are read from folder/uri; null or empty reads them from the assets' root.
    public String folder;
    public AudioService.State playerState = AudioService.State.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    // Details that the playlist managers copy from a list onto its expanded form; saved with it.
    public String directory = "";
    public long lastModified;
    public String sourceFile = "";
    public long maxAge;
    public String basePath = "";
    public String source = "";
    public String description = "";
    public String extension = "";
    public String category = "";
    public String author = "";
    public String language = "";
    public long created;
    public long updated;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    // Playlists need no set-up before they are compared; the screens call this first.
    public static void prepare() {
    }

    // True when any entry of the arrays is a playlist to expand.
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.of(types[i]) == AudioItem.Source.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    // The same logical list (owner and key), whatever its items; null is no list.
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    // The same list with the same items in the same order.
    public boolean matches(Playlist other) {
        return other == this || isSameAs(other) && hasSameOrder(other);
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // The uri of the item at index, the key the cache knows it by.
    public String uriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    // Reorders the items at random; the current item stays current at its new place.
    public void shuffle() {
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the next item in list order. ONE_TRACK stays on a track that came to its end, and
     * ALL_TRACKS goes from the last item to the first. Returns false, and stays, when there is no
     * next item.
     */
    public boolean next(Reason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == Reason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    // Moves to the previous item; ALL_TRACKS goes from the first item to the last.
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    static String readAll(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Builds a screen's playlist from its four resource arrays: files, titles, descriptions and
     * track types, one entry per track. A playlist manager expands it: each entry of the playlist
     * kind gives way to the tracks of its M3U file.
     */
    public static class PlaylistExpander {

        private static final int TIMEOUT_MILLIS = 20000;

        public String id = "";
        public String name = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        // The details that build() hands on to the playlist (see Playlist).
        public String directory = "";
        public long lastModified;
        public String sourceFile = "";
        public long maxAge;
        public String basePath = "";
        public String source = "";
        public String description = "";
        public String extension = "";
        public String category = "";
        public String author = "";
        public String language = "";
        public long created;
        public long updated;

        private final List<AudioItem> items = new ArrayList<>();
        // An expansion runs on a manager's worker thread and is cancelled from the main thread.
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * Adds the entries of the arrays as withResources does, each one of the playlist kind
         * replaced by the tracks that its M3U file lists; an entry whose file can't be fetched
         * stays as it is. A cancel stops it before the next entry.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], types[i]);
                if (item.source == AudioItem.Source.PLAYLIST) {
                    try {
                        items.addAll(readM3u(item));
                        continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                items.add(item);
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        // The tracks of the M3U file at the entry's URL, titled by their #EXTINF lines.
        private static List<AudioItem> readM3u(AudioItem entry) throws IOException {
            final URL url = new URL(entry.uri);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final List<AudioItem> tracks = new ArrayList<>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(entry.uri + ": HTTP " + connection.getResponseCode());
                }
                String title = "";
                for (String line : readAll(connection.getInputStream()).split("\\r?\\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.indexOf(',') < 0 ? "" : line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        tracks.add(new AudioItem(new URL(url, line).toString(), title, entry.description, "remote"));
                        title = "";
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        // The playlist with its details, shuffled when its mode says so.
        public Playlist build() {
            final Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.directory = directory;
            playlist.lastModified = lastModified;
            playlist.sourceFile = sourceFile;
            playlist.maxAge = maxAge;
            playlist.basePath = basePath;
            playlist.source = source;
            playlist.description = description;
            playlist.extension = extension;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.created = created;
            playlist.updated = updated;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist that was saved as JSON in the app's files dir, or saves one there with the
     * time. A manager's worker thread runs it; a cancel sets its state from the main thread.
     */
    public static class PlaylistLoader {

        // FAILED: the file holds no saved playlist.
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        // When the playlist was saved, in ms.
        public long savedTimestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Throws FileNotFoundException when there is no such file.
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            final String text = readAll(context.openFileInput(filename));
            try {
                final JSONObject json = new JSONObject(text);
                savedTimestamp = json.getLong("savedTimestamp");
                playlist = fromJson(json);
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            savedTimestamp = System.currentTimeMillis();
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(toJson(playlist, savedTimestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                out.close();
            }
            finish(LoaderState.DONE);
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        // A cancel that came meanwhile stays.
        private void finish(LoaderState end) {
            if (state == LoaderState.RUNNING) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            final JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year)
                        .put("source", item.source.name().toLowerCase(Locale.US)));
            }
            return new JSONObject().put("savedTimestamp", timestamp).put("id", p.id).put("name", p.name)
                    .put("folder", p.folder).put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex).put("items", items)
                    .put("directory", p.directory).put("lastModified", p.lastModified).put("sourceFile", p.sourceFile)
                    .put("maxAge", p.maxAge).put("basePath", p.basePath).put("source", p.source)
                    .put("description", p.description).put("extension", p.extension).put("category", p.category)
                    .put("author", p.author).put("language", p.language).put("created", p.created)
                    .put("updated", p.updated);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject entry = array.getJSONObject(i);
                final AudioItem item = new AudioItem(entry.getString("uri"), entry.getString("title"),
                        entry.getString("description"), entry.getString("source"));
                item.album = entry.getString("album");
                item.artist = entry.getString("artist");
                item.year = entry.getString("year");
                items.add(item);
            }
            final Playlist p = new Playlist(json.getString("id"), json.getString("name"), items);
            p.folder = json.optString("folder", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.setCurrentIndex(json.getInt("currentIndex"));
            p.directory = json.getString("directory");
            p.lastModified = json.getLong("lastModified");
            p.sourceFile = json.getString("sourceFile");
            p.maxAge = json.getLong("maxAge");
            p.basePath = json.getString("basePath");
            p.source = json.getString("source");
            p.description = json.getString("description");
            p.extension = json.getString("extension");
            p.category = json.getString("category");
            p.author = json.getString("author");
            p.language = json.getString("language");
            p.created = json.getLong("created");
            p.updated = json.getLong("updated");
            return p;
        }
    }
}
