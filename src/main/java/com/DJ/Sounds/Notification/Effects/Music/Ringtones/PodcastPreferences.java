package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    // Default shared preference holding the PlaybackSource name
    static final String PLAYBACK_SOURCE = "PlaybackSource";

    private PodcastPreferences() {
    }

    /**
     * @return the stored playback source, or STREAM when none is stored
     */
    public static PlaybackSource getPlaybackSource(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_SOURCE, PlaybackSource.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name is not a PlaybackSource
        // constant, for example after a rename.
        return PlaybackSource.valueOf(name);
    }
}
