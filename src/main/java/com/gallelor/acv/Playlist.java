package com.gallelor.acv;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
    public boolean matches(Object other) {
        return other == this || other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other);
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

    /**
     * Builds a screen's playlist from its four resource arrays: files, titles, descriptions and
     * track types, one entry per track.
     */
    public static class PlaylistExpander {

        public String id = "";
        public String name = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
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

        // The playlist, shuffled when its mode says so.
        public Playlist build() {
            final Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
