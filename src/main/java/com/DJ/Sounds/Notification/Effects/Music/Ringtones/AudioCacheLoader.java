package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME of the app's files into a new map and registers it with
 * AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with FILENAME and MERGE_AND_DELETE as they were sent.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.";

    // Set when the service is destroyed while a load runs: its map is then not registered
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a load still running in onHandleIntent sees it.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent may be null; nothing is loaded and nothing is broadcast then.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.readFile(this, filename);
            // Checked after the read, so a load cancelled midway reads the whole file and then
            // drops the map.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Registered before the broadcast, so its receiver finds the map
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it is caught first and reported apart
            // from ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The action is PREFIX followed by the result, e.g. PREFIX + "LOADED".
        Intent i = new Intent(PREFIX + result);
        // With this category set, a receiver's filter must list CATEGORY_DEFAULT to match.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", filename);
        // Sent back as it came, false when the request had none.
        i.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(i);
    }
}
