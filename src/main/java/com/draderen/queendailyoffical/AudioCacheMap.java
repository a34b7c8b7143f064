package com.draderen.queendailyoffical;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by the item's URI. The downloaded files lie in one
 * directory on external storage; each item keeps only its file name.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String itemKey, String filename, boolean success);
    }

    /** Shared placeholder; AudioCacheService never attaches its listeners to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;
    /**
     * ConcurrentHashMap accepts no null keys, which is why contains and getItem check for null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(final String itemKey) {
        return itemKey != null && items.containsKey(itemKey);
    }

    /**
     * The stored item, or an empty one that is not stored.
     */
    public CacheItem getItem(final String itemKey) {
        final CacheItem item = itemKey != null ? items.get(itemKey) : null;
        // Changes made to the returned empty item never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(final String itemKey) {
        return getItem(itemKey).status;
    }

    /**
     * Tells statusListener when the status changes.
     */
    public void setStatus(final String itemKey, final CacheItem.Status status) {
        final CacheItem item = putItem(itemKey);
        // Writing the status an item already has does not notify the listener.
        if (item.status != status) {
            item.status = status;
            // The listener is read once into a local, so a concurrent reset to null cannot strike
            // between the check and the call.
            final AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(itemKey, status);
            }
        }
    }

    public void setProgress(final String itemKey, final int progress) {
        putItem(itemKey).progress = progress;
    }

    public boolean isCached(final String itemKey) {
        return getItem(itemKey).cached;
    }

    public void setCached(final String itemKey, final boolean cached) {
        putItem(itemKey).cached = cached;
    }

    public void setFileName(final String itemKey, final String fileName) {
        putItem(itemKey).fileName = fileName;
    }

    /**
     * The item's file in the cache directory, or "" when it has no file name.
     */
    public String getPath(final String itemKey) {
        final String fileName = getItem(itemKey).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /**
     * The same URI always gives the same name: a hash of the URI and its last path segment.
     */
    public String makeFileName(final String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints a negative hash unsigned, so the prefix holds only hex digits. A URI
        // ending in "/" yields just the prefix and "_".
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Folds the other map's entries in. An entry it lacks, or holds uncached where the other is
     * cached, is taken over. Where both hold the key cached at two different paths, this map's
     * file is kept and the other's is deleted, which deleteListener hears of.
     */
    public void merge(final AudioCacheMap other) {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            final CacheItem ours = items.get(key);
            if (ours == null || (!ours.cached && theirs.cached)) {
                // The other map's CacheItem object itself is stored, so both maps then share it.
                items.put(key, theirs);
            }
            else if (ours.cached && theirs.cached && !ours.fileName.equals(theirs.fileName)) {
                final String path = other.getPath(key);
                // File.delete reports failure by returning false, and the listener receives that
                // value.
                final boolean success = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, path, success);
                }
            }
        }
    }

    /**
     * Reads a map that write saved in the app-private file. Throws FileNotFoundException when
     * there is no such file.
     */
    public static AudioCacheMap read(final Context context, final String filename) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports as FILE_NOT_FOUND.
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            final AudioCacheMap map = new AudioCacheMap(null);
            for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject entry = json.getJSONObject(key);
                final CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                item.cached = entry.getBoolean("cached");
                // An unknown status name throws IllegalArgumentException, so renaming a Status
                // constant makes older files unreadable.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                map.items.put(key, item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e) {
            // Any bad or incomplete entry fails the whole read, and no partial map is returned.
            throw new IOException(e);
        }
    }

    public void write(final Context context, final String filename) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("cached", item.cached)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private CacheItem putItem(final String itemKey) {
        // A null key throws NullPointerException here, so every setter needs a non-null key.
        CacheItem item = items.get(itemKey);
        if (item == null) {
            item = new CacheItem();
            items.put(itemKey, item);
        }
        return item;
    }
}
