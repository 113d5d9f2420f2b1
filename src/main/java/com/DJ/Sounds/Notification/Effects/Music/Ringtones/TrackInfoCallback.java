package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * Never given null: onPostExecute passes the shared empty metadata instead.
     */
    void run(TrackMetadata metadata);
}
