package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * The cache methods of AudioCacheService: the items are keyed by their source URI.
 */
public interface AudioCacheApi {
    /**
     * Told of every state change of an item, with the item's source URI.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheItemState newState);
    }

    String getCacheDirectory();

    boolean isCached(String fromUri);

    boolean hasItem(String fromUri);

    CacheItem getItem(String fromUri);

    String getItemPath(String fromUri);

    String getItemName(String fromUri);

    boolean downloadWithDefaults(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String fromUri);

    void setItemFlag(String fromUri, boolean value);

    void setItemState(String fromUri, CacheItem.CacheItemState state);

    void setItemSize(String fromUri, int size);

    void setItemSizeState(String fromUri, int size, CacheItem.CacheItemState state);
}
