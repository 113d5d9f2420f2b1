package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the metadata of a track in the background and hands it to the callback on the main
 * thread. A task that was cancelled calls nothing (AsyncTask then skips onPostExecute).
 * @param <Params> what the task is executed with
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Nothing read still gives the empty metadata, so the info dialog replaces the progress one
        callback.run(metadata != null ? metadata : TrackMetadata.empty());
    }

    /**
     * Takes the title from a retriever whose data source is set, and releases the retriever.
     * @return the metadata with the title, or the empty metadata when the track has no title
     */
    static TrackMetadata readTitle(MediaMetadataRetriever retriever) {
        // The finally releases the retriever on every path, including when extractMetadata throws.
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // An empty title counts as none, so the caller gets the shared empty instance, which
            // it can compare by identity.
            if (title == null || title.length() == 0) {
                return TrackMetadata.empty();
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.title = title;
            return metadata;
        } finally {
            release(retriever);
        }
    }

    /**
     * Release declares IOException on newer platforms. It is printed, not thrown, so readTitle
     * still returns its result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
