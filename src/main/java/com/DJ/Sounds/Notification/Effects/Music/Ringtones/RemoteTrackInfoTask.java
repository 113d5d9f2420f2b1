package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title of a remote audio file. Executed with the file's URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a headers map is the one that takes a network URL; the map is
            // empty.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // The file could not be reached or is not a media file
            e.printStackTrace();
            // The retriever holds native resources, and this early return skips readTitle.
            release(retriever);
            return null;
        }
        return readTitle(retriever);
    }
}
