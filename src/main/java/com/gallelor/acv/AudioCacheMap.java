package com.gallelor.acv;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory index of a cache file: one CacheItem per track, keyed by the track's download URI.
 * Entries past the capacity are dropped, least recently used first, with their files. It is used
 * from the helper services' worker threads too, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    // Stands for no cache; it holds nothing.
    public static final AudioCacheMap NULL_CACHE = new AudioCacheMap(0, null);

    // A download is written here, beside its file, until it is complete.
    static final String TEMP_SUFFIX = ".part";

    // The one directory that holds the cached files; AudioCacheService sets it under the app's storage.
    static String cacheDirectory = "";

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            CacheItem dropped = eldest.getValue();
            File file = new File(dropped.filePath);
            boolean success = dropped.filePath.isEmpty() || !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onDelete(dropped.fileName, dropped.filePath, success);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    // A file name made of the key's hash and its last path segment, so different keys never share a file.
    public String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDirectory, Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    // A copy of the entry; an unknown key gives CacheItem.empty().
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public boolean isFileCached(String key) {
        return getItem(key).downloaded;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public String getTempPath(String key) {
        String path = getFilePath(key);
        return path.isEmpty() ? "" : path + TEMP_SUFFIX;
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            edit(key).filePath = path;
        }
        reportChange(key);
    }

    public void setPosition(String key, int position) {
        synchronized (this) {
            edit(key).position = position;
        }
        reportChange(key);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            edit(key).state = state;
        }
        reportChange(key);
    }

    public void setPositionAndState(String key, int position, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = edit(key);
            item.position = position;
            item.state = state;
        }
        reportChange(key);
    }

    public void setCached(String key, boolean cached) {
        synchronized (this) {
            edit(key).downloaded = cached;
        }
        reportChange(key);
    }

    // Takes the other map's entries, replacing the ones under the same keys.
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> merged = other.snapshot();
        synchronized (this) {
            for (CacheItem item : merged) {
                items.put(item.fileName, item);
            }
        }
    }

    // Reads entries written by writeTo, least recently used first.
    public void readFrom(File file) throws IOException, JSONException {
        InputStream in = new FileInputStream(file);
        JSONArray array;
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    throw new IOException("Unexpected end of " + file);
                }
                read += count;
            }
            array = new JSONArray(new String(data, "UTF-8"));
        } finally {
            in.close();
        }
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("key");
                item.filePath = entry.getString("path");
                item.position = entry.getInt("size");
                item.downloaded = entry.getBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                items.put(item.fileName, item);
            }
        }
    }

    // Writes the entries as a JSON array, through a temporary file that then replaces the file.
    public void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : snapshot()) {
            array.put(new JSONObject()
                    .put("key", item.fileName)
                    .put("path", item.filePath)
                    .put("size", item.position)
                    .put("downloaded", item.downloaded)
                    .put("state", item.state.name()));
        }
        File temp = new File(file.getPath() + TEMP_SUFFIX);
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            copies.add(item.copy());
        }
        return copies;
    }

    // The entry for the key, created when there is none.
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            item.fileName = key;
            items.put(key, item);
        }
        return item;
    }

    private void reportChange(String key) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getState(key));
        }
    }
}
