package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;

import java.io.IOException;

/**
 * Loads a cache file of the app's files off the main thread and registers its map with
 * AudioCacheService under the file's name, as AudioCacheLoader does inside its service. The
 * result is the map, or null when the file could not be read.
 */
class AudioCacheLoaderTask extends AsyncTask<String, Void, AudioCacheMap> {
    private final Context context;

    AudioCacheLoaderTask(Context context) {
        // The application context is kept, so the task holds no activity past its life.
        this.context = context.getApplicationContext();
    }

    @Override
    protected AudioCacheMap doInBackground(String... filenames) {
        try {
            AudioCacheMap cache = AudioCacheMap.readFile(context, filenames[0]);
            // A cancelled task still returns the map but leaves it unregistered.
            if (!isCancelled()) {
                AudioCacheService.registerCache(filenames[0], cache);
            }
            return cache;
        } catch (IOException | JSONException e) {
            // Any failed read, a missing file included, gives null.
            return null;
        }
    }
}
