package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One entry of a playlist. It travels in intents and in the saved instance state, so it is
 * Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * Where the track comes from. The names in lower case are the values of the track type array.
     */
    public enum Source {
        // A file in the playlist's asset folder
        ASSET,
        // A file on a web server
        REMOTE,
        // A live stream
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads a track type; an unknown or missing type counts as an asset.
         */
        static Source fromType(String type) {
            if (type != null) {
                for (Source source : values()) {
                    // Trimmed and compared ignoring case, so " Remote " reads as REMOTE.
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }
            return ASSET;
        }
    }

    /**
     * Shared by every empty() call; a field written on it is seen by all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    // The URL of the track; for an asset, its file name in the playlist's audio folder
    public String url;
    public String description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        // A null source becomes ASSET, so writeToParcel always has a name to write.
        this.source = source != null ? source : Source.ASSET;
    }

    /**
     * Must read in the exact order writeToParcel writes: title, artist, album, year, url,
     * description, source.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        description = in.readString();
        source = Source.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * @return {@code true} if the track is played over the network
     */
    public boolean isStream() {
        // Decided by the source, while isRemote looks at the URL, so the two can disagree, e.g.
        // for an ASSET whose URL starts with "http".
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /**
     * @return {@code true} if the URL points at a web server
     */
    public boolean isRemote() {
        String lower = url != null ? url.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    /**
     * @return the one shared empty item
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two items are the same track when both exist and their URLs match once normalized.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * Trims the URL and drops a trailing slash, so "http://host/a/" and " http://host/a" match.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        // Every trailing slash goes: "a//" gives "a", and "/" gives "".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtil.equal(url, other.url) && ObjectUtil.equal(title, other.title)
                && ObjectUtil.equal(artist, other.artist) && ObjectUtil.equal(album, other.album)
                && ObjectUtil.equal(year, other.year)
                && ObjectUtil.equal(description, other.description) && source == other.source;
    }

    @Override
    public int hashCode() {
        // Equal items always share url and title, so this stays consistent with equals. Items that
        // differ only in other fields share a hash.
        return (url != null ? url.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(source.name());
    }
}
