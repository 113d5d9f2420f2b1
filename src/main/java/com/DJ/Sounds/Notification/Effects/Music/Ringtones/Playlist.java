package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A playlist of audio tracks, with its shuffle order, repeat mode and current track.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        // The user asked for the next track
        MANUAL,
        // The playing track came to its end
        TRACK_ENDED
    }

    // Asset folder of the shipped tracks
    static final String AUDIO_FOLDER = "audio";

    // Source of the shuffle orders; clearState starts it afresh
    private static Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String playlistId;
    public String description;
    public String category;
    public String options;
    public String audioFolder;
    public List<String> trackTypes;
    public List<String> fileNames;
    public ArrayList<AudioItem> tracks = new ArrayList<>();
    // The play order in shuffle mode, as track indices
    public ArrayList<Integer> shuffledTracks;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 until a valid index is set; setCurrentIndex can never set -1 again.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist a storage has loaded.
     * @param storage the loaded storage
     * @param context the context
     * @param flags reserved, 0
     */
    public Playlist(PlaylistStorage storage, Context context, byte flags) {
        JSONObject data = storage.data;
        // Android's org.json gives the fallback for a missing key, so fields saved as null come
        // back as null.
        id = data.optString("id", null);
        name = data.optString("name", null);
        title = data.optString("title", null);
        playlistId = data.optString("playlistId", null);
        description = data.optString("description", null);
        category = data.optString("category", null);
        options = data.optString("options", null);
        audioFolder = data.optString("audioFolder", AUDIO_FOLDER);
        fileNames = toList(data.optJSONArray("fileNames"));
        trackTypes = toList(data.optJSONArray("trackTypes"));
        // An unknown name throws IllegalArgumentException out of the constructor.
        shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
        JSONArray items = data.optJSONArray("tracks");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            AudioItem track = new AudioItem(item.optString("url", null), item.optString("title", null),
                    item.optString("description", null),
                    AudioItem.Source.valueOf(item.optString("source", AudioItem.Source.ASSET.name())));
            track.artist = item.optString("artist", null);
            track.album = item.optString("album", null);
            track.year = item.optString("year", null);
            tracks.add(track);
        }
        // Kept as saved; trackAt replaces it if its length does not match the tracks.
        JSONArray order = data.optJSONArray("shuffledTracks");
        if (order != null) {
            shuffledTracks = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffledTracks.add(order.optInt(i));
            }
        }
        // Must follow the tracks: only an index within them is taken. A saved -1, or an index out
        // of range, leaves -1.
        setCurrentIndex(data.optInt("currentIndex", -1));
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // A missing or null entry gives an empty string.
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Starts the shuffle orders afresh.
     */
    public static void clearState() {
        random = new Random();
    }

    /**
     * A playlist with tracks that live on a server (remote files or live streams) is loaded and
     * expanded by the playlist manager; one of assets only is built from the arrays at once.
     */
    public static boolean isExpandable(Context context) {
        // Any non-asset type makes it expandable; an empty array gives false.
        String[] trackTypes = context.getResources().getStringArray(R.array.Audio462614_track_types);
        for (String trackType : trackTypes) {
            if (AudioItem.Source.fromType(trackType) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tracks != null ? tracks.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int index) {
        String url = getItemUrl(index);
        return url != null && url.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Invalid indices, -1 included, are ignored rather than clearing the current track.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Same playlist when both were built for the same key, even as different objects.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new shuffle order of all the tracks.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffledTracks = order;
    }

    // The track index at a position of the play order
    private int trackAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A side effect: a missing or stale order is replaced by a new random one here.
            if (shuffledTracks == null || shuffledTracks.size() != size()) {
                shuffle();
            }
            return shuffledTracks.get(position);
        }
        return position;
    }

    // The position of the current track in the play order, -1 if there is none
    private int currentPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        for (int position = 0; position < size(); position++) {
            if (trackAt(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in the play order; the first wraps to the last.
     * @return the new current index, or -1 for an empty playlist
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // E.g. size 5: from position 0, -1 wraps to 4. With no current track, -2 also wraps to the
        // last position.
        int position = currentPosition() - 1;
        if (position < 0) {
            position = size() - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Moves to the next track by the play order and the repeat mode. When a track ended, one track
     * repeats the same track, and past the last track all tracks wraps to the first while off
     * stops. A manual move always wraps.
     * @return {@code false} if playback stops here
     */
    public boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // The index stays; the caller replays the same track. Without a valid current track, it
        // moves on as usual.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // No current track gives position 0. E.g. size 3 at position 2: 3 is past the end, so it
        // stops if OFF and wraps to 0 otherwise.
        int position = currentPosition() + 1;
        if (position >= size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Builds a playlist from track arrays: the resource arrays at once, or the tracks the playlist
     * manager adds while expanding.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            // Built from the resource arrays at once
            RESOURCES,
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String title;
        public String category;
        public String description;
        public String options;
        public volatile ExpandState state = ExpandState.PENDING;
        private final String name;
        private final List<String> files = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<String> descriptions = new ArrayList<>();
        private final List<String> types = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // The context is unused; key and name stay null, so the built playlist has null ids
            // and isSamePlaylist never matches it.
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /**
         * Sets the tracks from parallel arrays, one entry per track.
         */
        public void setTrackArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files.clear();
            this.titles.clear();
            this.descriptions.clear();
            this.types.clear();
            add(files, titles, descriptions, types);
        }

        /**
         * Adds the tracks of parallel arrays; a cancel stops the adding.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING; RESOURCES and CANCELLED are kept.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            add(files, titles, descriptions, types);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Missing titles, descriptions and types are padded with "", so the four lists stay
            // the same length as build() expects. Extra entries beyond files are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                this.files.add(files[i]);
                this.titles.add(i < titles.length ? titles[i] : "");
                this.descriptions.add(i < descriptions.length ? descriptions[i] : "");
                this.types.add(i < types.length ? types[i] : "");
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.playlistId = key;
            playlist.name = name != null ? name : key;
            playlist.title = title;
            playlist.category = category;
            playlist.description = description;
            playlist.options = options;
            playlist.audioFolder = AUDIO_FOLDER;
            playlist.fileNames = new ArrayList<>(files);
            playlist.trackTypes = new ArrayList<>(types);
            for (int i = 0; i < files.size(); i++) {
                playlist.tracks.add(new AudioItem(files.get(i), titles.get(i), descriptions.get(i),
                        AudioItem.Source.fromType(types.get(i))));
            }
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Only RUNNING becomes DONE. A cancelled expander stays CANCELLED but still builds the
            // tracks added before the cancel.
            if (state == ExpandState.RUNNING) {
                state = ExpandState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    public static class PlaylistStorage {
        public enum LoadState {
            PENDING,
            RUNNING,
            LOADED,
            FAILED,
            CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        // When the playlist was saved, in milliseconds since the epoch
        public long timestamp;
        /**
         * Set only after a successful parse; it stays null on failure or cancel.
         */
        JSONObject data;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads a saved playlist; a cancel leaves it unread.
         * @throws FileNotFoundException if there is no such file
         * @throws IOException if it can't be read or is no saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before loading returns with the state still CANCELLED and no data.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // A cancel stops reading; the check after the loop then returns without parsing.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so it is rethrown as is after marking
                // FAILED.
                state = LoadState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp and tracks are required: a missing one throws JSONException and the
                // load fails. Every other key is optional.
                timestamp = json.getLong("timestamp");
                json.getJSONArray("tracks");
                data = json;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            state = LoadState.LOADED;
        }

        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The new timestamp is kept even if the write then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // put with a null value removes the key, and load reads the missing key back as
                // null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("playlistId", playlist.playlistId);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("options", playlist.options);
                json.put("audioFolder", playlist.audioFolder);
                json.put("fileNames", new JSONArray(playlist.fileNames));
                json.put("trackTypes", new JSONArray(playlist.trackTypes));
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                if (playlist.shuffledTracks != null) {
                    json.put("shuffledTracks", new JSONArray(playlist.shuffledTracks));
                }
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("url", track.url);
                    item.put("title", track.title);
                    item.put("artist", track.artist);
                    item.put("album", track.album);
                    item.put("year", track.year);
                    item.put("description", track.description);
                    // Written by name, to match the valueOf in the constructor.
                    item.put("source", track.source.name());
                    items.put(item);
                }
                json.put("tracks", items);
                // MODE_PRIVATE replaces an existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist " + filename, e);
            }
        }
    }
}
