package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of a track shipped in the assets. Executed with the track's
 * AssetFileDescriptor, which the task closes when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; the task is executed with one.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the track inside the asset file the descriptor points into.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            // Not a readable media file
            e.printStackTrace();
            // readTitle is never reached on this path, so the retriever is released here.
            release(retriever);
            return null;
        } finally {
            // The descriptor is closed on both paths, before the title is read.
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTitle(retriever);
    }
}
