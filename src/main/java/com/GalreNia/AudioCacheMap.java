/*
 * Holds one CacheItem per URI in an access-ordered LinkedHashMap capped at a fixed capacity, and
 * persists it as a JSON object keyed by URI through load and save. Setters create a record on
 * first use through itemFor, change it under the map's lock, and then notify statusListener
 * outside that lock. Evictions happen inside put and are reported through deleteListener.
 * mergeWith copies records between maps without holding both locks at once.
 */
package com.GalreNia;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records by URI, kept in the app's cache folder and stored as JSON in a private file.
 * Past its capacity the least recently used record is dropped and its file deleted. Every method
 * locks the map, so a saver thread can write it while the service changes it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        /**
         * fileDeleted is the result of File.delete on the evicted record's path.
         */
        void onFileDeleted(String uri, String filename, boolean fileDeleted);
    }

    /**
     * With capacity 0, every put is evicted at once, since size 1 exceeds 0: itemFor returns a
     * record the map no longer holds, so setters on EMPTY change nothing lasting.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * changed reads this into a local first, so the null check and the call use the same
     * reference.
     */
    public ItemStatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order (the true argument) moves an entry to the end on every get or put, so eldest is
     * the least recently used. Example: capacity 2 holding a and b, get(a), then put(c) gives size
     * 3, so b is evicted. The file is deleted only when a deleteListener is set, so a map from
     * load drops records but keeps their files.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) return false;
            String path = eldest.getValue().fileName;
            if (path.length() > 0 && deleteListener != null) {
                deleteListener.onFileDeleted(eldest.getKey(), path, new File(path).delete());
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's cache folder is the process's temporary folder on Android.
     */
    static String cacheDirectory() {
        // Gives <tmpdir>/audio; this method does not create the folder.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public String getDirectory() {
        return cacheDirectory();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Cached means downloaded completely into a known file.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.available && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Never returns null. A held URI yields the live record, so a caller's changes to it alter
        // the map without notifying statusListener.
        return (item != null ? item : CacheItem.empty());
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(uri).state = state;
        }
        // The listener is called after the lock is released, so its code never runs while holding
        // the map's lock.
        changed(uri);
    }

    public void setProgressState(String uri, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = itemFor(uri);
            item.progress = progress;
            item.state = state;
        }
        changed(uri);
    }

    public void setAvailable(String uri, boolean available) {
        synchronized (this) {
            itemFor(uri).available = available;
        }
        changed(uri);
    }

    /**
     * The playback position, in milliseconds, to resume the track from.
     */
    public void setProgress(String uri, int progress) {
        synchronized (this) {
            itemFor(uri).progress = progress;
        }
        changed(uri);
    }

    /**
     * Looks a URI up. Anything the map does not hold, such as a path taken from a record, is
     * returned as it is.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.fileName : key);
    }

    public synchronized void setPath(String uri, String path) {
        // Unlike the other setters, this does not notify statusListener.
        itemFor(uri).fileName = path;
    }

    /**
     * The file a URI is downloaded to: named after the URI, with its extension.
     */
    public String createPath(String uri) {
        int dot = uri.lastIndexOf('.');
        String extension = (dot > uri.lastIndexOf('/') ? uri.substring(dot) : "");
        // A negative hash prints as eight hex digits in two's complement, so -1 gives affffffff;
        // URIs with equal hash codes share a path.
        return new File(getDirectory(), "a" + Integer.toHexString(uri.hashCode()) + extension).getPath();
    }

    public String getFileName(String uri) {
        // For a URI the map does not hold, this is the last segment of the URI itself.
        return new File(getPath(uri)).getName();
    }

    /**
     * Adds the other map's records of URIs this map does not hold.
     */
    public void mergeWith(AudioCacheMap other) {
        // Snapshotting the other map under its own lock and releasing it before locking this one
        // keeps two maps merging into each other from deadlocking.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Existing records win, and added records share the same CacheItem objects with
                // the other map; no listener is notified, and each put may evict by capacity.
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Callers must hold the map's lock; the put here may evict another record and call
     * deleteListener.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri) {
        ItemStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, getState(uri));
    }

    /*******************************************************
     * Storing
     */

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A missing file throws FileNotFoundException here, outside the try, so it reaches the
        // caller unwrapped.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // The loaded map has no deleteListener, so if the file holds more records than
            // defaultCacheSize, the surplus is dropped without deleting files.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject o = json.getJSONObject(uri);
                CacheItem item = map.itemFor(uri);
                // valueOf throws IllegalArgumentException for an unknown state name, and that
                // exception, like JSONException, is rethrown as IOException.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.fileName = o.getString("fileName");
                item.available = o.getBoolean("available");
                item.progress = o.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        } finally {
            in.close();
        }
    }

    /**
     * The whole write runs under the lock, so the JSON is one consistent snapshot; iterating
     * entrySet does not change the access order.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("fileName", item.fileName).put("available", item.available)
                        .put("progress", item.progress));
            }
            // MODE_PRIVATE replaces any existing file, and the keys written here are the ones load
            // reads back.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }
}
