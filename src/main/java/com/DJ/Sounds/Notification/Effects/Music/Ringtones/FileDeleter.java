package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback, on the main thread,
 * whether every one of them was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // true only if every path was deleted; no paths gives true. A failed delete does not stop
        // the rest.
        boolean result = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread; the callback must not be null.
        callback.onDeleted(result);
    }
}
