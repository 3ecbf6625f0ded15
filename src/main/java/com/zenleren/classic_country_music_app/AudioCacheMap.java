/*
 * Keeps an insertion-ordered map from track URL to CacheItem behind the map's own lock. Items are
 * created on their first write, and the oldest are evicted once the size passes capacity, which
 * also deletes the audio file of an evicted downloaded item. Status changes go out through
 * statusListener and file deletions through deleteListener, both called while the lock is held.
 * toJson and fromJson turn the map into the JSON text of a cache file and back, keeping the order,
 * so a reloaded map evicts in the same order.
 */
package com.zenleren.classic_country_music_app;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Track URL to {@link CacheItem}, oldest first. It holds at most capacity items: past that the
 * oldest item is dropped and its audio file deleted. Every method may be called from any thread.
 */
public class AudioCacheMap {
    /**
     * Told after an evicted downloaded item's file was deleted, with whether the delete succeeded.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean isDeleted);
    }

    /**
     * Stands for "no cache yet"; AudioCacheService replaces it by a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so it can be swapped from any thread; the methods copy it to a local once, so the
     * null check and the call see the same listener.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * The largest number of items kept; with 0, as in EMPTY, an item is evicted as soon as it is
     * created.
     */
    private final int capacity;
    /**
     * Kept in insertion order, not access order, so iteration runs oldest first; putting an
     * existing key again keeps its old place, which merge works around by removing it first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The audio folder on external storage, the storage that StorageUtils.isWritable() checks.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zenleren.classic_country_music_app/files/audio").getAbsolutePath();
    }

    /**
     * A file name made from the URL's hash, keeping the extension of its last path segment.
     */
    public String createFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        // toHexString prints the hash unsigned, so a negative hash gives eight hex digits and the
        // name never contains a minus sign.
        return "a" + Integer.toHexString(url.hashCode()) + ((dot >= 0) ? segment.substring(dot) : "");
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Reading never creates an item: an unknown key gets CacheItem.empty(), so the getters
        // below never work on a null item.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    public String getFilePath(String key) {
        String fileName = getFileName(key);
        // An item without a file name gives an empty string, not a path to the folder itself.
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setFileName(String key, String fileName) {
        // itemFor creates a missing item, which may evict the oldest one, so setters never fail on
        // an unknown key.
        itemFor(key).fileName = fileName;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized void setItemInt(String key, int value) {
        itemFor(key).value = value;
    }

    /**
     * Tells statusListener when the status really changes.
     */
    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        CacheItem item = itemFor(key);
        // Setting the same status again is silent, so listeners hear only real transitions.
        if (item.status != status) {
            item.status = status;
            AudioCacheApi.StatusListener listener = statusListener;
            // The listener runs on the caller's thread while this map's lock is held.
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the status only while the item's int value is still oldValue.
     */
    public synchronized void setItemStatusAt(String key, int oldValue, CacheItem.Status status) {
        // Example: a caller that stored value 7 with setItemInt and later calls
        // setItemStatusAt(key, 7, ERROR) changes nothing if someone has since stored 8; the check
        // and the set happen under one lock.
        if (itemFor(key).value == oldValue)
            setItemStatus(key, status);
    }

    /**
     * Copies the other map's items into this one, replacing items under the same keys.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and applied under this one, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        synchronized (other) {
            // Only the map is copied, so afterwards both maps share the same CacheItem objects.
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Removing before putting moves a re-added key to the newest end; a plain put
                // would leave it at its old place.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            // Items pushed past capacity by the merge are evicted oldest first, and their files
            // are deleted.
            trim();
        }
    }

    /**
     * Callers must hold the lock; fromJson calls this without it only on a new map that no other
     * thread can see yet.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Example: capacity 2 holding A then B; creating C makes three items, so A, the first in
        // order, is removed. The hasNext check ends the loop even if the iterator runs out.
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            // Only downloaded items have a file to delete; the file is found by its stored name in
            // getDirectory().
            if (entry.getValue().downloaded) {
                File file = new File(getDirectory(), entry.getValue().fileName);
                // The result of the delete is passed on, not checked, so the item is dropped
                // whether or not the file went.
                boolean isDeleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), isDeleted);
            }
        }
    }

    /**
     * The items as the text of a cache file: a JSON array, oldest first.
     */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each item becomes an object with the five fields that fromJson reads back, in the
            // map's order.
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("value", item.value));
        }
        return array.toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        // The new map has the service's default capacity and no delete listener, so evictions
        // while loading still delete files but tell no one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        JSONArray array = new JSONArray(text);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Going through itemFor keeps the file's order and trims as it goes; a key that
            // appears twice keeps its first position, and the later object's fields overwrite the
            // earlier ones.
            CacheItem item = map.itemFor(object.getString("key"));
            item.fileName = object.getString("fileName");
            // valueOf throws IllegalArgumentException for an unknown name; a missing or wrongly
            // typed field throws JSONException.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
            item.value = object.getInt("value");
        }
        return map;
    }
}
