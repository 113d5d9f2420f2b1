package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The cache methods of AudioCacheService: the items are keyed by their source URI.
 */
public interface AudioCacheApi {
    /**
     * Told of every state change of an item, with the item's source URI.
     */
    interface StatusListener {
        /**
         * fromUri is the key the cache uses; newState is the state the item has just taken.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheItemState newState);
    }
}
