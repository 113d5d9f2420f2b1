/*
 * Plays the tracks of one playlist with a single MediaPlayer at a time and reports every change to
 * its clients by local broadcasts. Intents reaching onStartCommand choose the action. A PLAY for
 * another playlist sends that playlist's load intent, and onPlaylistLoaded later plays the waiting
 * track on the main thread. startTrack releases the old player, announces the new track and
 * prepares it: asset tracks at once, streams asynchronously. onPrepared starts it, onCompletion
 * advances through the playlist, and I/O or player errors go through fail; setState keeps the
 * playlist's playerState in step with the service's.
 */
package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given with a {@link MediaPlayer}: asset tracks from the playlist's
 * audio folder, remote files and live streams by URL. It is driven by the intents its
 * onStartCommand handles and tells its clients what happens by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Only Playing and Paused count as prepared, so position, duration and seeking are answered
     * only then; Preparing covers the time between setDataSource and the start.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Every action, broadcast and extra below is built from this prefix, so senders and receivers
     * must use these exact strings.
     */
    private static final String PREFIX = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.";
    // Intent actions
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    // Broadcasts
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    // Extras of the intents and the broadcasts
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // The running service, for the playlist manager's callbacks (they come from its worker thread)
    private static volatile AudioService instance;

    // Type of the player that started playback, echoed in STATE_CHANGED
    public int playerType;
    private Playlist playlist;
    // Play the pending track once the playlist with pendingPlaylistId has been loaded
    private boolean autoStart;
    /**
     * Together with pendingIndex, names the track PLAY asked for while its playlist was still
     * being loaded.
     */
    private String pendingPlaylistId;
    /**
     * -1 lets play keep the playlist's current track, or take the first one.
     */
    private int pendingIndex = -1;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    // The track the player holds, null when stopped
    private AudioItem currentItem;
    /**
     * The playlist manager's callbacks are posted here, so they change the service's fields on the
     * main thread, as onStartCommand does.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Lets go of the playlist, which marks it stopped
        setPlaylist(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The player type is replaced only when an intent carries it, so it persists for the
        // STATE_CHANGED broadcasts of later intents.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading is asked for only when both extras are present and the id differs from the
            // playlist being played; otherwise the index is played in the present playlist, and
            // play returns when there is none.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Another playlist: have it loaded, onPlaylistLoaded then plays the track
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears autoStart, so a later load of that playlist
                    // is followed rather than started.
                    autoStart = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous returns -1 only for an empty playlist; from the first track it wraps to the
            // last.
            if (playlist != null && playlist.previous() != -1) {
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // A MANUAL advance wraps past the last track and is false only for an empty playlist.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // "...audio.action.START" only starts the service, or keeps it running
        return START_NOT_STICKY;
    }

    /**
     * The playlist manager loaded a playlist: play a track that waited for it, or follow it when
     * it is the playlist being played.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        // The volatile field is read once, so the posted runnable holds the same service even if
        // onDestroy clears the field meanwhile.
        final AudioService service = instance;
        if (service != null && p != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Example: PLAY for playlist "b" while "a" plays sets pendingPlaylistId to
                    // "b"; when "b" loads it is taken and played, while a reload of "a" only goes
                    // to follow.
                    if (service.autoStart && p.playlistId != null
                            && p.playlistId.equals(service.pendingPlaylistId)) {
                        service.autoStart = false;
                        service.setPlaylist(p);
                        service.play(service.pendingIndex);
                    } else {
                        service.follow(p);
                    }
                }
            });
        }
    }

    /**
     * The playlist manager expanded a playlist: follow it when it is the playlist being played.
     */
    public static void onPlaylistExpanded(final Playlist p) {
        final AudioService service = instance;
        if (service != null && p != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.follow(p);
                }
            });
        }
    }

    // Takes a new instance of the playlist being played, with the playing track as its current one
    private void follow(Playlist p) {
        // isSamePlaylist is false when either id is null or no playlist is set, so a stopped
        // service with no playlist takes nothing.
        if (!p.isSamePlaylist(playlist)) {
            return;
        }
        // With no current track the loop is skipped and p keeps its own current index.
        for (int i = 0; currentItem != null && i < p.size(); i++) {
            if (AudioItem.isSameTrack(p.getItem(i), currentItem)) {
                p.setCurrentIndex(i);
                break;
            }
        }
        setPlaylist(p);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        // The playlist let go is marked Stopped, and the new one takes the service's state, so
        // only the playlist being played shows Playing or Paused.
        if (playlist != null && playlist != p) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    public void setAutoStart(boolean b) {
        autoStart = b;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the track's URL.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    // The player knows position and duration only once prepared
    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The broadcast carries the requested position, not one read back from the player.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent i = newBroadcast(BROADCAST_POSITION_CHANGED);
            i.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(i);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays a track of the playlist; -1 plays its current track, or the first. A paused track is
     * resumed, and a track that is already playing goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // setCurrentIndex ignores an invalid index, so -1 keeps the current track; if there is
        // still none, track 0 is taken, and for an empty playlist startTrack finds no item and
        // returns.
        playlist.setCurrentIndex(index);
        if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        // The same track goes on untouched while Playing or Preparing; when Paused it resumes on
        // the same player instead of being reopened from its start.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(playlist.getCurrentItem(), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack();
    }

    // Opens the playlist's current track from its start
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The old player is released before currentItem changes, and TRACK_CHANGED and the title
        // go out before the new player exists.
        releasePlayer();
        currentItem = item;
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcastManager.sendBroadcast(text);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // State is set to Preparing before either prepare call, because onPrepared starts the
            // player only in that state.
            if (item.isStream()) {
                player.setDataSource(item.url);
                setState(PlaybackState.Preparing);
                player.prepareAsync();
            } else {
                String folder = playlist.audioFolder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed as soon as setDataSource
                    // returns.
                    afd.close();
                }
                setState(PlaybackState.Preparing);
                // prepare blocks the calling main thread until the asset is ready, so onPrepared
                // is then called directly to start it.
                player.prepare();
                onPrepared(player);
            }
        } catch (IOException e) {
            // Failures of openFd, setDataSource or prepare end up here and stop playback with an
            // error broadcast.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player prepared synchronously may still report it; only the first report starts it
        if (mp == player && state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With ONE_TRACK, advance returns true without moving, so startTrack replays the same
        // track; with OFF, past the last track it returns false and playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards and no next track is started.
        return true;
    }

    private void pause() {
        // Only a playing track is paused; a track still preparing is left alone.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The playlist and its current index stay, so a later PLAY with -1 restarts that track.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    // Stops and reports that the current track could not be played
    private void fail() {
        // The title is taken before stop clears currentItem, which would otherwise turn it into
        // the no-track text.
        String title = getTrackTitle();
        stop();
        Intent i = newBroadcast(BROADCAST_ERROR);
        i.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(i);
    }

    private void releasePlayer() {
        if (player != null) {
            // Setting the field to null makes isPrepared false, so no later call reaches a
            // released player.
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // Every call broadcasts, even when the state does not change, and carries the player type
        // of the last intent that set one.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent i = newBroadcast(BROADCAST_STATE_CHANGED);
        i.putExtra(EXTRA_STATE, newState.name());
        i.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(i);
    }

    private static Intent newBroadcast(String action) {
        Intent i = new Intent(action);
        // Receivers' filters must include the default category for these broadcasts to match.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }
}
