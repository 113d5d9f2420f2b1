package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Finishes a download made for a cache file that is not the open one: for SET_DOWNLOADED it
 * marks KEY downloaded at PATH in the cache of AUDIO_CACHE_FILENAME and saves that file, then
 * broadcasts SAVED, CANCELLED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. It is
 * started as a foreground service, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * One prefix for both directions: PREFIX + "action.SET_DOWNLOADED" comes in, PREFIX +
     * "broadcast.SAVED" and the like go out.
     */
    private static final String PREFIX = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.";
    private static final String EXTRA = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.";

    // Set when the service is destroyed while an update runs: the file is then not written
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Same notification as the saver but a different id, so each service's notification goes
        // away with that service alone.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing and broadcasts nothing.
        if (intent == null || !(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            // A map still registered under the name (a cache saved and switched away from) is
            // the one updated, so a later save of it keeps the mark; else the file is read.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map of the default capacity, and the write
                    // below creates the file.
                    cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // The path and mark are set before the state, so a status listener told of DOWNLOADED
            // finds them already there.
            cache.setItemPath(key, path);
            cache.setItemFlag(key, true);
            cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
            // Checked after marking: a registered map keeps the mark in memory even when CANCELLED
            // is sent.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                cache.writeFile(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // KEY and PATH go out with ERROR too, so a receiver can tell which download failed.
            result = "ERROR";
        }
        Intent i = new Intent(PREFIX + "broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "KEY", key);
        i.putExtra(EXTRA + "PATH", path);
        i.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        // Passed on only when the request carried one.
        if (autoplayIntent != null) {
            i.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        broadcastManager.sendBroadcast(i);
    }
}
