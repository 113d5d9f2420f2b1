package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: source URI -> CacheItem, holding at most capacity items. Every read or write of
 * an item makes it the most recently used; adding an item past the capacity evicts the least
 * recently used one and deletes its file.
 *
 * The map is used from the main thread and from the cache services' worker threads, so every
 * access holds its lock. The listeners are called outside it.
 */
public class AudioCacheMap {
    /**
     * Told after the map tried to delete the file of an evicted item.
     */
    public interface EvictionListener {
        void onEvicted(String fromUri, String toPath, boolean deleted);
    }

    // Capacity 0: an item put into it is evicted at once, so it stays empty
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The maps are built before any context exists (AudioCacheService builds one in its
    // constructor), so the folder comes from the application context AudioCacheService sets.
    private static Context appContext;

    /**
     * Set by the owner. Each call reads the field once into a local, so a listener cleared
     * meanwhile is never called as null.
     */
    AudioCacheApi.StatusListener statusListener;
    EvictionListener evictionListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
        // Access order: the eldest entry is the least recently used one
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put, putAll and readFile's loading included. A map of capacity
                // 2 evicts on the third distinct URI, and a file holding more items than the
                // capacity loses its oldest ones on load.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    static void setContext(Context context) {
        // Only the application context is kept, so the static holds no activity.
        appContext = context.getApplicationContext();
    }

    /**
     * The cache folder: audio_cache in the app's external files, or "" while there is no
     * external storage.
     */
    public String getDirectory() {
        // setContext must have run first; appContext is null until then.
        File root = appContext.getExternalFilesDir(null);
        return root != null ? new File(root, "audio_cache").getPath() : "";
    }

    /**
     * The path of the file of an evicted item is deleted here; the listener is told only when
     * there was a file to delete.
     */
    private void evict(String fromUri, CacheItem item) {
        // An item without a file name is dropped without a listener call.
        if (item.fileName == null || item.fileName.length() == 0) {
            return;
        }
        File file = new File(getDirectory(), item.fileName);
        // A file already gone is not reported to the listener either.
        if (file.exists()) {
            boolean deleted = file.delete();
            EvictionListener listener = evictionListener;
            if (listener != null) {
                listener.onEvicted(fromUri, file.getPath(), deleted);
            }
        }
    }

    /**
     * Puts every item of other into this map, over the items this map holds for the same URIs,
     * and tells the status listener of each.
     */
    public void transferFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> taken;
        // The items are copied under other's lock and put under this lock, never both at once, so
        // two maps transferring into each other cannot deadlock.
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Put in other's order, least recently used first, so other's newest items end up most
            // recent here. Items past the capacity are evicted as they go.
            items.putAll(taken);
        }
        for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
            // Told outside both locks, for every item taken, including any evicted by the putAll.
            notifyStatus(entry.getKey(), entry.getValue().state);
        }
    }

    /**
     * Marked and has a file name; whether the file is still there is for the caller to check.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.marked && item.fileName != null && item.fileName.length() > 0;
    }

    public synchronized boolean hasItem(String fromUri) {
        // containsKey is not an access, so unlike getItem it leaves the eviction order as it is.
        return items.containsKey(fromUri);
    }

    /**
     * The item itself, or CacheItem.empty() for a URI the map does not hold.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    /**
     * The path of the item's file in the cache folder. key is a source URI held by the map, or a
     * file name (a name has no '/'; CacheSyncTask passes CacheItem.fileName). "" when there is no
     * file.
     */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        String name = "";
        if (item != null) {
            name = item.fileName;
        } else if (key != null && key.indexOf('/') < 0) {
            name = key;
        }
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public synchronized String getItemName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * A path in the cache folder for the URI's file: the last segment of the URI's path, made
     * safe for a file name, after the hash of the URI, so the same URI always gets the same file
     * and two files of the same name from different places do not meet.
     */
    public String createItemPath(String fromUri) {
        String name = fromUri;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        // A '#' counts only when it comes before the query.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        // The search starts before end. With no '/', -1 + 1 = 0 keeps the whole name. A URI
        // starting with '?' gives an empty name.
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        // The last 64 characters are kept so the extension survives. A 100-character name keeps
        // characters 36 to 99.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // A negative hash prints as its unsigned form, e.g. -1 gives "ffffffff".
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Like the other setters, this adds the item when the map lacks it and ignores a null or empty
     * URI.
     */
    public void setItemPath(String fromUri, String path) {
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            if (item != null) {
                // Only the file's name is stored; getItemPath joins it to the cache folder again.
                // A null path stores "".
                item.fileName = path != null ? new File(path).getName() : "";
            }
        }
    }

    /**
     * The flag and size setters tell no listener; only a state change is reported.
     */
    public void setItemFlag(String fromUri, boolean value) {
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            if (item != null) {
                item.marked = value;
            }
        }
    }

    public void setItemSize(String fromUri, int size) {
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            if (item != null) {
                item.size = size;
            }
        }
    }

    public void setItemState(String fromUri, CacheItem.CacheItemState state) {
        // -1 leaves the size as it is.
        setItemSizeState(fromUri, -1, state);
    }

    /**
     * A size below 0 leaves the size as it is.
     */
    public void setItemSizeState(String fromUri, int size, CacheItem.CacheItemState state) {
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            if (item == null) {
                return;
            }
            if (size >= 0) {
                item.size = size;
            }
            item.state = state;
        }
        // Called after the lock is released, so the listener may call back into the map.
        notifyStatus(fromUri, state);
    }

    // The URI's item, added when the map does not hold it yet; null for no URI
    private CacheItem itemFor(String fromUri) {
        if (fromUri == null || fromUri.length() == 0) {
            return null;
        }
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            // The put may evict. In a map of capacity 0 the new item goes at once, and the setters
            // then change an item the map no longer holds.
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.CacheItemState state) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    /**
     * Reads the cache file filename of the app's files into a new map of the default capacity:
     * a JSON array of the items, least recently used first.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
        // No listeners: files of items evicted while loading are deleted without a call.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        // UTF-8, as writeFile writes it. An empty file is not a JSON array and throws
        // JSONException.
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.marked = object.getBoolean("marked");
            item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
            item.size = object.getInt("size");
            // Put in array order, so the last element ends most recently used. A URI given twice
            // keeps its later item.
            cache.items.put(object.getString("uri"), item);
        }
        return cache;
    }

    /**
     * Writes the map to the file filename of the app's files, in the form readFile reads.
     */
    synchronized void writeFile(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating does not touch the access order and runs least recently used first, the order
        // readFile restores.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("fileName", item.fileName);
            object.put("marked", item.marked);
            object.put("state", item.state.name());
            object.put("size", item.size);
            array.put(object);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
