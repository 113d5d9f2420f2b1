package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The metadata shown in the track info dialog. A live stream fills every field from its SHOUTcast
 * status page; asset and remote files only have a title.
 */
public class TrackMetadata {
    // The one shared "nothing could be read" instance. The activity compares it by identity.
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private so the tasks can set it. Never set it on the instance from empty(), since
     * every caller shares that one.
     */
    String title = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the title of the track or of the stream's current song, "" when unknown
     */
    public String getTitle() {
        // Guards a title that was set to null, so callers always get a string.
        return title != null ? title : "";
    }
}
