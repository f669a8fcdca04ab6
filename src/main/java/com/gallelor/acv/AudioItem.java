package com.gallelor.acv;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a Playlist. Its uri is an asset path under the playlist's folder, a file path or a
 * URL, as its source says.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, written in the screens' _track_types arrays as their lower-case names
     * ("asset", "file", "remote", "stream", "playlist"). A playlist is the URL of an M3U file whose
     * entries take its place when the list is expanded.
     */
    public enum Source {
        ASSET, FILE, REMOTE, STREAM, PLAYLIST;

        static Source of(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }

        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public Source source = Source.REMOTE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = Source.of(type);
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    // Only a whole remote file can be downloaded into the cache.
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    // The uri is a web address that can be shared.
    public boolean isUrl() {
        return source == Source.REMOTE || source == Source.STREAM || source == Source.PLAYLIST;
    }

    // The same track: the same uri and title. A null item matches nothing.
    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || first != null && first.matches(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
