package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Where a track is played from: streamed over the network, or downloaded first.
 */
public enum PlaybackSource {
    STREAM,
    DOWNLOAD
}
