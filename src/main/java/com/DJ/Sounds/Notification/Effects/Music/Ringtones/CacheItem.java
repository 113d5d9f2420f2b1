package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: the cached file of a source URI and the state of the item.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // Set once the file was downloaded and is kept in the cache
    public boolean marked;
    // Name of the file in the cache folder; empty while the item has no file
    public String fileName = "";
    public CacheItemState state = CacheItemState.NONE;
    /**
     * Set by users of the map; nothing here fills it.
     */
    public int size;

    /**
     * A new item with no file, unmarked, in state NONE: what a map answers for a URI it does not
     * hold.
     */
    public static CacheItem empty() {
        // A new object on every call, so a caller can change it without affecting other answers.
        return new CacheItem();
    }
}
