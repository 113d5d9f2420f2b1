/*
 * Activity that lists one playlist's audio tracks above a set of music controls and drives
 * playback, caching and ringtone setting through services. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes each of those
 * steps. The playlist field is filled in one of two ways: onCreate builds it from resource arrays,
 * or Audio462614_PlaylistManager loads or expands it and announces the result by broadcast. Either
 * path ends in refreshAdapter and startCacheSync, and whenever both playlists are the same
 * playlist the activity's copy is kept in step with the service's. A context-menu ringtone request
 * goes through the WRITE_SETTINGS screen (request code 50), then the storage permission (codes 1
 * to 3), then SetRingtoneService.
 */
package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the music-control buttons, and the PlaylistAdapter
 * calls back into it for both row taps and row context menus. All playback actions therefore
 * arrive in onClick, onItemClick or onContextItemSelected.
 */
public class Audio462614 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener
{
    @SuppressWarnings("unused")
    private static boolean sDefaultFlag = true;
    /**
     * A single static helper is shared by every instance of this activity; isParentReachable is
     * the only code here that uses it.
     */
    private static AndromoActivity.ParentNavigationHelper sAndromoHelper = new AndromoActivity.ParentNavigationHelper();
    // Playback source preference
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    // Audio service reference and state
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService.
            // audioService can still end up null, so each step below checks it before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            // Resumes the blinking current-time display when this activity reconnects to a service
            // that is paused on this same playlist.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service has a non-empty playlist that is the same
                // playlist, the activity adopts the service's instance, so both share one object
                // and its current index. If it is a different non-empty playlist, nothing is
                // handed over and the service keeps playing it. If the service has no playlist or
                // an empty one, the activity's playlist is given to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance of the same playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                }
                // A track index from the launching intent takes priority over the generic
                // play-from-the-start request. Both flags are reset afterwards so that a later
                // reconnection does not replay them. refreshAdapter consumes the same flags when
                // the playlist arrives after the connection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from the effective modes, so a mode saved in preferences
            // wins over whatever the service's playlist holds.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. audioService keeps its last reference until
            // onDestroy sets it to null.
            audioServiceBound = false;
        }
    };
    /**
     * Set in onServiceConnected and cleared only in onDestroy. It can therefore be non-null while
     * unbound, for example between onStop and the next onStart.
     */
    private AudioService audioService;
    // Blinks the current time while playback is paused
    private ProgressHider progressHider = new ProgressHider(new Runnable() {
        @Override
        public final void run() {
            // Each run flips statusBlinkVisible, so successive runs alternately show and hide the
            // current-time text. showStatusBlink stops the runs and forces the text visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    /**
     * Set when the cache service connects and cleared on disconnect and in onStop. onStart binds
     * only while this is false.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Reached after onStart's bindService to AudioCacheService. Every path below that
            // touches the cache service relies on this field, which stays set after unbinding.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Switch the service to the shared cache file
            // Every activity shares this one cache file. If the service has another non-empty
            // cache open, that cache is saved and closed before the switch, so its entries are
            // written out first.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // If no cache is loaded, the shared file is opened with switchCache(name, false).
                // If a cache is loaded but has no filename, the call is switchCache(name, true).
                // If a cache is loaded under another filename, that cache is registered and saved
                // first.
                if (audioCacheService.cache != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.switchCache(cacheFilename, true);
                        } else {
                            // registerCache and save both read currentFilename, so they must run
                            // before switchCache replaces it with the shared filename.
                            AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.cache);
                            audioCacheService.save(audioCacheService.currentFilename);
                            audioCacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(cacheFilename, false);
                }
            }
            // Merge this activity's own cache file into the shared one
            String mergeFilename = "Audio462614_cache.dat";
            // The merge is skipped when the per-activity file has been marked as not found or is
            // already the open cache. Otherwise AudioCacheLoader is started from the cache
            // service's context, with the extra that asks it to merge and then delete the file.
            if (mergeFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, mergeFilename)
                    && !mergeFilename.equals(audioCacheService.currentFilename)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        mergeFilename);
                intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // startCacheSync needs both this service and the playlist. It is also called after the
            // playlist arrives, so whichever of the two comes second is the one that actually
            // starts the task.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache service reference itself is kept; only the bound flag and the loader task
            // are dropped.
            audioCacheLoaderTask = null;
        }
    };
    /**
     * Used directly for downloads, deletes and cache state when set. When it is null, the
     * context-menu handlers fall back to sending intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    // Audio cache sync task
    private CacheSyncTask cacheTask;
    // Track info views
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog displays. onSaveInstanceState stores
     * all of them and onCreate reads them back, so an open dialog can be refilled after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;

    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track info task
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata fetch started by onPrepareDialog for dialog 3. It is cancelled with
     * interruption when the progress dialog is cancelled or the activity is destroyed, and cleared
     * by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track's URL by isNewStatus. A live stream whose URL equals this value
     * skips the network fetch and shows empty metadata. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml; // used to skip trying to get HTML again
    /**
     * Set from Playlist.isExpandable. It decides whether onCreate asks the manager to load the
     * playlist or builds it from resources. It also decides whether onStop saves the playlist and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. It asks for track 0 to be
     * played once both the playlist and the service are available, and is cleared as soon as it is
     * consumed.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered on this local manager in onStart and unregistered in
     * onStop, so only in-process broadcasts reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Assigned in onCreate before any method that calls recyclerView.getAdapter() can run. Those
     * callers do not null-check the view itself.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Present only after onCreateOptionsMenu kept the refresh item, which happens when
     * needRefreshAction is true. Expanding and collapsing its action view shows and hides refresh
     * progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu item existed.
     * onCreateOptionsMenu replays the request once the item is found, and onSaveInstanceState
     * keeps it across recreation.
     */
    private boolean refreshInProgress;
    /**
     * True when the playlist can be expanded from the network, which is when the refresh menu item
     * is kept.
     */
    private boolean needRefreshAction;
    // Showing track info dialog
    boolean showingTrackInfo; // must be package-level for inner class
    /**
     * The playlist this activity shows. After onServiceConnected adopts the service's instance, it
     * can be the very same object as audioService.getPlaylist(), so changing its mode or index
     * also changes the service's copy.
     */
    private Playlist playlist;
    private AudioCacheLoaderTask audioCacheLoaderTask;
    /**
     * These views are found lazily and cached. onStop sets seekBar and trackTitleView back to
     * null, so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Index of this activity among the top-level activities
    int activityIndex = -1;
    // Permission being requested and track number
    private int permissionRequestCode = -1; // RINGTONE, NOTIFICATION, or ALARM
    /**
     * Together with permissionRequestCode, it carries a ringtone request across the settings
     * screen and the permission prompt. Both fields are reset to -1 once the request completes or
     * is declined. onSaveInstanceState does not store either of them.
     */
    private int permissionRequestTrack = -1; // Value of target track when showing permission dialog
    // Toast for displaying messages
    private Toast toast = null;
    // Background color of the music controls
    private int toolbarSwatchColor;
    // State of playback
    private String statusText;
    // Active icon color
    private int activeColor = -536870913;
    // Inactive icon color
    private int inactiveColor = -536870913;
    // Audio service connection
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop after a completed binding. It
     * keeps onStart from binding a second time while a connection is still pending.
     */
    private boolean audioServiceBinding = false;
    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * The three ringtone-type toggles gate both the context-menu entries in onCreateContextMenu
     * and their handling in onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Gates the Share entry in the row context menu; the toolbar share item is governed by
     * showShareAction instead.
     */
    private boolean shareEnabled = true;
    // Share action button
    private boolean showShareAction = true;
    // Show/hide playback status
    private boolean statusBlinkVisible = false;
    // Main handler to run methods in the main thread
    private final Handler mainHandler = new Handler();
    // Display rotation
    private int displayRotation = -1;
    // Auto-play track (invalid if -1)
    private int autoPlayTrack = -1;
    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Started by updatePlaybackUi. It reposts itself every 1000 ms for as long as the service
        // reports isPlaying, so it ends on its own once playback pauses or stops.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the time text falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting through the seek bar ties the loop to that view; onStop drops the
                    // seekBar reference but does not remove posts already queued.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns the title of a track for display purposes. For example:
     *  <ul><li>"My Station Name Here"</li></ul>
     *  or
     *  <ul><li>"A Cool Song (Great Artist, Cool Album, 2014)"</li></ul>
     *  or
     *  <ul><li>"A Cool Song (Great Artist, Cool Album, 2014) http://www.example.com"</li></ul>
     *  @param item the track item to format
     *  @return the formatted title
     */
    private String getListeningText(AudioItem item) {
        // The text is built piece by piece and then wrapped in the listening_to format, so the
        // result is never empty, even for a null item. Example: title "Song", no artist, album
        // "Album", year "2014" gives "Song (Album, 2014)". A stream then gets " " and its URL
        // appended.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists whichever of artist, album and year are non-empty,
                // in that order and separated by ", ". With none of them present, no parentheses
                // are added.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // When the title is missing, the URL alone is used. This holds for streams too, so
                // the URL is not appended twice.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The built text is inserted into the listening_to format. With a null item, or one with
        // no title and no URL, the inserted text is "".
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission.
     * @param ringtoneType 1 (ringtone), 2 (notification sound) or 3 (alarm sound)
     * @param track the track index
     */
    private void requestStoragePermission(int ringtoneType, int track) {
        // Save request in progress
        this.permissionRequestCode = ringtoneType;
        // The type and track are stored first because the permission result arrives later in
        // onRequestPermissionsResult, which reads permissionRequestTrack to find the track.
        this.permissionRequestTrack = track;
        // If permission is disabled...
        int permissionAccessType =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three paths follow: show an explanation dialog, request the permission straight away,
        // or, if it is already granted, set the ringtone now.
        if (permissionAccessType != PackageManager.PERMISSION_GRANTED) {
            // Then notify via dialog why this permission is required and ask
            // for permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Android reports that an explanation should be shown when an earlier request was
                // denied. The explanation dialog asks again only if the user presses OK.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // permissionRequestCode still holds ringtoneType here, so
                                        // the type, 1 to 3, becomes the request code that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio462614.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEUTRAL:
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling clears the pending request, so
                                        // no later permission or settings result can act on it.
                                        Audio462614.this.permissionRequestCode = -1;
                                        Audio462614.this.permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio462614.this.permissionRequestCode = -1;
                                Audio462614.this.permissionRequestTrack = -1;
                            }
                        });
            } else {
                // The request code is the ringtone type, 1, 2 or 3, which matches the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Use ringtone/notification/alarm type as switch
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The permission was already granted and the ringtone has been set, so nothing is left
            // pending. A type outside 1 to 3 does nothing but is still cleared.
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file. maxAgeMillis is either 86,400,000 (24 × 60
     * × 60 × 1000, one day) or 0. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent =
                new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.action.LOAD",
                        null, this, Audio462614_PlaylistManager.class);
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio462614_playlist.json");
        // The value is passed through unchanged; callers use 0 when track info was showing or
        // pending at creation.
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets up the track info dialog views and displays the dialog.
     * @param item the track item to display the info for
     * @param metadata the data for the track, or {@code null}
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task and pending item first means a later cancel of dialog 3 has nothing to
        // stop, and onSaveInstanceState no longer saves a fetch as in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            // The result callback's thread is not fixed here, so the dialog work is posted to
            // mainHandler, which belongs to the thread that created the activity.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Either null or the empty() value leaves shoutcast as "", which makes
                    // onPrepareDialog hide the whole stream status section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        String title = metadata.getTitle();
                        // A metadata title is placed below the item title after a blank line.
                        // Example: item "Radio One" with metadata title "Song X" gives "Radio
                        // One", an empty line, then "Song X".
                        if (title.length() > 0) {
                            title = item.title + nl + nl + title;
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        // Format the metadata
                        shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += nl + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always reset to "", so their rows in dialog 2 are
                    // hidden. The dialog shows the title, the stream status and the item
                    // description.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.url);
                }
            });
        }
    }

    /**
     * Sets the title of the playing media on the UI.
     * @param text the title text
     */
    private void setTrackTitle(String text) {
        // statusText is stored even when the view is not found yet. onSaveInstanceState saves it,
        // and several places compare it with no_track.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shows indicators for shuffle mode.
     * @param shuffleMode one of the shuffle modes
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // The icon is looked up on every call rather than cached, so this works whether or not the
        // music controls have been inflated.
        ImageButton imageButton =
                findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = activeColor;
            // SEQUENTIAL shows the shuffle icon in the inactive color. SHUFFLE keeps the current
            // icon and tints it with the active color. Any other mode takes the inactive-color
            // path and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Show the enabled sequential icon with the inactive color
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    // Show the disabled shuffle icon with the inactive color
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode for the current playlist.
     * @param shuffleMode the shuffle mode
     * @param toastMessage a toast message ({@code null} if no toast is to be displayed)
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Set mode
        if (playlist != null) {
            // The activity's playlist is updated first so that its shuffled order exists before
            // the service's copy below is given one.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local variable shadows the playlist field and holds the service's playlist; the
        // activity's list is reached through this.playlist.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Re-use existing shuffled track list if possible
                boolean foundList = false;
                // The service copy reuses the activity's shuffled order when the track counts
                // match or the service has no tracks, so both lists play in the same order.
                // Example: 12 shuffled entries and 12 service tracks are copied; 12 against 10
                // causes a new shuffle.
                Playlist currentPlaylist = this.playlist;
                if (currentPlaylist != null && currentPlaylist.shuffledTracks != null) {
                    int trackCount = currentPlaylist.shuffledTracks.size();
                    int listTrackCount = playlist.tracks != null ? playlist.tracks.size() : 0;
                    if (listTrackCount == 0 || (trackCount == listTrackCount)) {
                        foundList = true;
                        playlist.shuffledTracks = new ArrayList<>(currentPlaylist.shuffledTracks);
                    }
                }
                // Otherwise, create a new list
                if (!foundList) {
                    playlist.shuffle();
                }
            }
        }
        // Refresh display and save
        updateShuffleIndicator(shuffleMode);
        // The mode is saved by enum name under PLAYLIST_MODE and written synchronously with
        // commit. getSavedShuffleMode reads it back, and because it takes priority in
        // getEffectiveShuffleMode, the choice carries over to later launches.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows indicators for repeat mode.
     * @param repeatMode one of the repeat modes
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView =
                findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = activeColor;
            // OFF uses the repeat icon in the inactive color. ONE_TRACK uses the repeat-one icon
            // in the active color. ALL_TRACKS uses the repeat icon. Any other value gets the
            // inactive tint and returns early.
            switch (repeatMode) {
                case OFF:
                    // Show the disabled repeat off icon with the inactive color
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    // Show the repeat single icon with the active color
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    // Show the repeat all icon with the active color
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtil.getColorAttr(this, R.attr.colorPrimary));
                    break;
                default:
                    // Show the disabled repeat all icon with the inactive color
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode for the current playlist.
     * @param repeatMode the new repeat mode
     * @param toastMessage a toast message ({@code null} if no toast is to be displayed)
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Set mode
        if (audioService != null) {
            // Both the service and the activity playlist are updated, because the two may be
            // separate objects when they describe different playlists.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Refresh display and save
        updateRepeatIndicator(repeatMode);
        // Saved by enum name under REPEAT_MODE. getSavedRepeatMode parses it with valueOf, so an
        // unknown stored name would throw there.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Displays a notification dialog.
     * @param message the message to display
     * @param onClickListener determines what happens when button is pressed ({@code null} if none)
     * @param onCancelListener determines what happens when the back button is pressed ({@code null} if none)
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener handles both buttons and tells them apart by the which value.
        // The cancel listener covers dismissal with the back button or a touch outside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button while playing and the play button otherwise.
     * @param playing if {@code true}, playback is active
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A service that is playing some other playlist does not count, so this activity then
        // shows its play button. Exactly one of the two buttons is visible whenever both are
        // found.
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Indicates whether a new status line was detected.
     * @param status the status line to check
     */
    private boolean isNewStatus(String status) {
        // Returns true only for a non-null status that differs from lastBadHtml. When lastBadHtml
        // is null, any non-null status counts as new; a null status is never new.
        boolean rc = false;
        if (status != null) {
            if (!status.equals(lastBadHtml)) {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Requests the WRITE_SETTINGS permission.
     * @param ringtoneType 1 (ringtone), 2 (notification sound) or 3 (alarm sound)
     * @param track the track index
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int track) {
        // Save request in progress
        this.permissionRequestCode = ringtoneType;
        // The type and track must survive a round trip through the system settings screen.
        // onActivityResult reads them back and continues with requestStoragePermission.
        this.permissionRequestTrack = track;
        // Notify user permission is required and request permission
        // with a prompt.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Opens the system screen where the user can let this package
                                // modify settings. The result comes back to onActivityResult with
                                // request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.DJ.Sounds.Notification.Effects.Music.Ringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEUTRAL:
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Dismissing the explanation clears the pending request, so
                                // returning from elsewhere cannot trigger a ringtone change.
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * Makes the service use the given playlist, keeping the service's current
     * track selected in it when both describe the same playlist.
     * @param newPlaylist the playlist to hand to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. When the service has no
        // playlist at all, the new one is simply handed over below.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.clearState();
                // This block is skipped when the activity's playlist is the service's own object
                // or matches it field by field. Otherwise the service's current track is carried
                // over into the new playlist.
                if (playlist != serviceList &&
                        (playlist == null ||
                                !ObjectUtil.equal(serviceList.title, playlist.title)
                                        || !ObjectUtil.equal(serviceList.playlistId, playlist.playlistId)
                                        || !ObjectUtil.equal(serviceList.description, playlist.description)
                                        || !ObjectUtil.equal(serviceList.audioFolder, playlist.audioFolder)
                                        || !ObjectUtil.equal(serviceList.shuffleMode, playlist.shuffleMode)
                                        || !ObjectUtil.equal(serviceList.trackTypes, playlist.trackTypes)
                                        || !ObjectUtil.equal(serviceList.repeatMode, playlist.repeatMode)
                                        || !ObjectUtil.equal(serviceList.fileNames, playlist.fileNames)
                                        || !ObjectUtil.equal(serviceList.tracks, playlist.tracks)
                                        || !ObjectUtil.equal(serviceList.shuffledTracks,
                                        playlist.shuffledTracks))) {
                    // If the service is playing a different playlist, the method returns without
                    // touching it, and the new playlist does not replace the service's.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the service's
                    // current item. Otherwise that item is searched for in the new list, first by
                    // equals and then by case-insensitive URL. Example: the current track sits at
                    // index 1 in the old list and its URL matches index 3 in the new one, so index
                    // 3 is used.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        // Look up the service's current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.tracks != null) {
                                int size = newPlaylist.tracks.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.tracks.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // Fall back to matching by URL
                                String url = currentItem.url;
                                if (newPlaylist.tracks != null && url != null) {
                                    int size = newPlaylist.tracks.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.tracks.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so saveListScroll records
                // the actual state later.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service exists and the new playlist is non-null, unless the
            // early return for a different playlist was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased, followed by "_event".
     */
    private static String getEventName() {
        String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display labels for error toasts. Any other type
     * throws IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        String listType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                listType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                listType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                listType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return listType;
    }

    /**
     * Shows a toast.
     * @param message the message to display in the toast
     */
    private void showToast(String message) {
        // A null or empty message shows nothing. One Toast instance is reused, so a new message
        // replaces the text of the current one.
        if (message != null && message.length() > 0) {
            // Show toast using existing instance if possible
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the colors of the music controls.
     * @param color if -1, a color derived from the toolbar theme is used;
     *              otherwise, this color is used for the main icons and text
     */
    private void applyThemeColors(int color) {
        int theme;
        // -1 means the color is derived from the toolbar theme. Because -1 is also the ARGB value
        // of opaque white, passing white chooses the theme-derived color. When the theme attribute
        // resolves to 0, activeColor keeps its previous value.
        if (color == -1) {
            theme = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int c = ThemeUtil.resolveThemeValue(this, theme);
                color = ThemeUtil.getContrastColor(c);
                // Set main active color
                activeColor = color;
            }
        } else {
            // Set main active color
            activeColor = color;
        }
        // Set main inactive color
        inactiveColor = activeColor;
        // The inactive color blends the toolbar theme color with the active color. Without a
        // theme, it stays equal to the active color, so both indicator states look the same.
        theme = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int c = ThemeUtil.resolveThemeValue(this, theme);
            inactiveColor = ThemeUtil.getBlendedColor(c, activeColor);
        }
        // Set color of play image
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Set color of pause image
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Set color of track title
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        // Set color of current time
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        // Set color of prev image
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Set color of next image
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Set color of shuffle image
        imageView = findViewById(R.id.indicator_shuffle);
        // The shuffle and repeat icons start with the inactive color. updateShuffleIndicator and
        // updateRepeatIndicator re-tint them to match the current modes.
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Set color of repeat image
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Set color of total time
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets a ringtone to the selected track.
     * @param ringtoneType one of RingtoneManager.TYPE_* values
     */
    private void setRingtoneFromTrack(int track, int ringtoneType) {
        // Abort if external storage is unavailable
        if (!isStorageMounted()) {
            // The checks run in a fixed order: storage mounted, playlist present, valid track, not
            // a live stream, and a phone when a ringtone is requested. Each failure shows a long
            // toast and stops.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Get the file
        AudioItem selectedItem = null;
        // A missing playlist gives its own message. An out-of-range track leaves selectedItem
        // null, which produces the could-not-get-item message instead.
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                selectedItem = playlist.getItem(track);
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams can't be used, and a ringtone needs a phone
        if (selectedItem.source.isLive()) {
            // Live sources cannot be turned into a file, so they are refused for all three
            // ringtone types.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Notification and alarm sounds are allowed without telephony; only the ringtone type
            // needs a phone.
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Start the service that sets the ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        // SetRingtoneService receives the item, the playlist's audio folder and the type. Its
        // outcome comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                selectedItem);
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                playlist.audioFolder);
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(intent);
    }

    /**
     * Sets the text of the total time progress indicator on the UI.
     * @param text the time text
     */
    private void setTotalTimeText(String text) {
        // The view is found lazily and cached; when it is absent the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The selection is moved and playback is started in the service. The activity's playlist index
     * changes even when the method later returns without playing.
     */
    private void playTrackAt(int index) {
        // Get the track
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter at the same index. A null adapter or item stops here
        // before the service is touched.
        item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The service is switched to this activity's playlist. Without a service reference nothing
        // is played, but the index change above remains.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);
        } else {
            return;
        }
        // Playback is requested through startService, so the service keeps running beyond the
        // binding. TRACK_INDEX tells it which track to start.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the cached title view lets updatePlaybackUi treat the title as missing and
        // refill it from the service.
        trackTitleView = null;
        // audioService can be non-null while unbound after onStop. In that case the same play
        // intent is used to bind again, and onServiceConnected then updates the UI.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Sets the text of the current time progress indicator on the UI.
     * @param text the time text
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager and shows refresh
     * progress. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, hides the progress again.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio462614_PlaylistManager.class);
        // Set up the builder
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio462614.this);
        // The same key is used in onCreate, so both paths describe one playlist.
        builder.key = "Audio462614/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClass = getClass().getName();
        // The builder's playlist is stored with the manager before the EXPAND intent is sent.
        Audio462614_PlaylistManager.setCurrentPlaylist(builder.build());
        // Build the intent
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio462614_track_files);
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio462614_track_titles);
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio462614_track_descriptions);
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio462614_track_types);
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio462614_playlist.json");
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // If the menu does not exist yet, this only sets refreshInProgress, and
        // onCreateOptionsMenu shows the progress later.
        showRefreshAction();
    }

    /**
     * Called once a playlist is available. It shows the playlist in the list and then consumes any
     * pending autoplay request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as item-click and context-menu
        // listener; later calls swap its playlist in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list is scrolled to the position saved by saveListScroll, which defaults to 0.
        restoreListScroll();
        // Without a service, both autoplay flags stay set so that onServiceConnected can use them
        // later.
        if (playlist != null && audioService != null) {
            boolean playing;
            if (autoPlayTrack >= 0) {
                boolean playlistMatches =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay fires when the service is active, or when it is paused on a different
                // playlist. Paused on this same playlist, nothing is played, so the paused
                // position is kept. The flags are cleared either way.
                playing = audioService.isActive() || (audioService.isPaused() && !playlistMatches);
                if (playing) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistMatches =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                playing = audioService.isActive() || (audioService.isPaused() && !playlistMatches);
                if (playing) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named file is used rather than getPreferences, so the saved shuffle and repeat modes are
     * not keyed to this class. The list scroll position goes to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode supplies OFF when nothing is saved, so the playlist and service fallbacks
     * are reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Like getEffectiveRepeatMode: the saved value defaults to SEQUENTIAL, so the fallbacks apply
     * only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" from this activity's own preferences. It defaults to 0 and does nothing
     * before the layout manager exists.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItem);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no item is completely visible, for example in an empty list, and is stored
            // as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);
                    // Save the playlist state
                    if (playlist != null) {
                        // Stores the state name and current index alongside the scroll position.
                        // playerState must be non-null, since name() is called on it.
                        prefEditor.putString("playerState",
                                playlist.playerState.name());
                        prefEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as this one, whatever the playback
     * state; paused or stopped still count.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime settings-write check, so it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyMgr =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on a tablet without
        // telephony, returns false.
        return telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Indicates whether the media storage is mounted.
     * @return {@code true} if the media storage is mounted, {@code false} otherwise
     */
    private static boolean isStorageMounted() {
        // A read-only mount counts as not mounted here. CacheSyncTask, by contrast, accepts
        // read-only storage when it checks files.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise it leaves a flag for
     * onCreateOptionsMenu to act on.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a pending request to show progress is
     * dropped.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. It is called on
     * start, on connection, after playlist loads and on the Playing state.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop sets the reference to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist. Otherwise every
            // control is reset, as in the else branch.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when there is no cached view, no status, or
                    // the no_track text. Text set by broadcasts, such as an error message, is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // -1 from getPosition or getDuration is shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second updater. It repeats only while the service keeps
                    // reporting isPlaying.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Seeking happens only for user
                // drags, so progress set by the updater or by POSITION_CHANGED never sends the
                // playback position back to the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Even when the service has moved to another playlist, the time text still
                        // follows the drag.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // In this branch the blinking stops and the list is redrawn, so rows no longer
                // show this playlist as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusBlink();
                // Refresh the items to update text/coloring of playlist item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to write the activity's playlist to the playlist file. The PLAYLIST_SAVED
     * reply is received but not acted on.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.action.SAVE",
                        null, this, Audio462614_PlaylistManager.class);
        intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio462614_playlist.json");
        // The playlist is stored with the manager before the SAVE intent is sent.
        Audio462614_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts blinking the current time, unless it is already blinking.
     */
    private void startStatusBlink() {
        if (progressHider != null) {
            // The running flag makes repeated calls harmless; the first blink happens after
            // intervalMillis.
            if (!progressHider.running) {
                progressHider.handler.postDelayed(progressHider.blinkRunnable, progressHider.intervalMillis);
                progressHider.running = true;
            }
        }
    }

    /**
     * Stops blinking and shows the current time.
     */
    private void showStatusBlink() {
        // Stops the blinking and leaves the time visible. Nothing happens until currentTimeView
        // has been found.
        if (progressHider != null && currentTimeView != null) {
            progressHider.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * PlaylistAdapter.OnItemClickListener
     * Handle the click by starting the AudioService.
     * @param position 0-based position of the item in the list
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        // Tell the service to set this playlist and play from this point
        playTrackAt(position);
        // Both calls are made for analytics, and their return values are not used here.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * PlaylistAdapter.OnContextMenuListener
     * Creates the context menu for the playlist item.
     * @param menu the menu to add actions to
     * @param index 0-based index of item in list
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry's group id encodes the action and its item id carries the track index;
        // onContextItemSelected reads both back. Invalid indexes get no menu entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Add header and info item
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the item exists. The ringtone,
                // notification, alarm and share entries depend only on their toggles.
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add ringtone action
            if (ringtoneEnabled && isPhoneDevice()) {
                // Ringtone is offered only on devices with telephony, matching the check in
                // setRingtoneFromTrack.
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            // Add notification sound action
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            // Add alarm action
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            // Share action
            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio462614_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sAndromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The result code is
        // ignored and the permission is checked again, because the user can leave that screen
        // either way.
        if (requestCode == 50) {
            // A request pending with both fields set continues to the storage permission step.
            // Otherwise nothing more happens.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    requestStoragePermission(permissionRequestCode,
                            permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this activity's playlist to the service, switching it away from any other
        // playlist, and starts at the current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Note that getCurrentIndex can return -1, which is passed to the service as the
                // track index.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, prev and next are forwarded to it. Otherwise
            // only the local selection moves and the list is redrawn, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            // Same split as prev: forwarded to the service while it holds this playlist; otherwise
            // the selection advances with reason MANUAL and the list is redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other current mode is switched to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateContextMenu. -1 and unknown group ids are
        // left to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            AudioItem trackItem = null;
            int groupId = item.getGroupId();
            switch (groupId) {
                // The info dialog is started in two steps. showDialog(3) shows the progress
                // dialog, and onPrepareDialog then starts the fetch for pendingTrackInfoItem.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem source = playlist.getItem(index);
                        if (source != null) {
                            // Save state
                            pendingTrackInfoItem = source;
                            // Show the dialog
                            showDialog(3);
                        }
                    }
                    break;
                // For each ringtone type, WRITE_SETTINGS is requested first if missing. The
                // storage step follows either directly or after the settings screen returns.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // Share text comes from getListeningText. If it were empty, the
                                // activity title would be used instead.
                                String str = getListeningText(trackItem);
                                if (str.length() == 0) {
                                    str = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Downloads a remote, non-live track and plays it when the download completes, by
                // handing the cache service a PendingIntent for the play request.
                case 11: // Download, then play
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.source.isLive()) {
                            // Intent that plays the track once it has been downloaded
                            int requestCode = RequestCodes.next();
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                    index);
                            playIntent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                                    0);
                            if (playlist != null) {
                                playIntent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                        playlist.playlistId);
                            }
                            playIntent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio462614_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                        title);
                            }
                            // The play request carries its own PendingIntent that loads the
                            // playlist file, along with the playlist id and the manager's action
                            // prefix.
                            Intent loadIntent = Audio462614_PlaylistManager.buildLoadIntent(this,
                                    "Audio462614_playlist.json");
                            playIntent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent streamPendingIntent = PendingIntent.getService(this, requestCode, playIntent,
                                    0);
                            if (streamPendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent with AUTOPLAY and the play
                                // PendingIntent is sent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.url, false,
                                            true, streamPendingIntent);
                                } else {
                                    // Enqueue the item and request a download
                                    Intent intent =
                                            new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                            trackItem.url);
                                    intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                            streamPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download of a remote, non-live track. Through the intent route, AUTOPLAY
                // is false.
                case 12: // Download
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithDefaults(trackItem.url);
                            } else {
                                // Enqueue the item and request a download
                                Intent intent =
                                        new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        trackItem.url);
                                intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            if (audioCacheService.cache != null && url != null && url.length() > 0) {
                                CacheItem.CacheItemState state = audioCacheService.cache.getState(url);
                                // A cancel is sent only when the item is queued or downloading. It
                                // goes to FileDownloader with the URL, the current time and the
                                // cache file name.
                                if (state == CacheItem.CacheItemState.QUEUED
                                        || state == CacheItem.CacheItemState.DOWNLOADING) {
                                    Intent intent = new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                            url);
                                    intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.currentFilename);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Both entries play the selected track through playTrackAt.
                case 14: // Play now
                case 15: // Stream now
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the service holds this playlist and the selected
                // track is playable.
                case 16: // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        Intent intent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        Intent intent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // Reset to the start
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        // When the service holds this playlist, playback is also rewound to 0. In
                        // both branches the item's cached size is set to 0 and the list is
                        // redrawn. Without the cache service, the reset is skipped when the
                        // service holds another playlist.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUrl(index), 0);
                            }
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUrl(index), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the track's cached file, directly when the cache service is bound and
                // through a DELETE intent otherwise.
                case 19: // Delete the cached file
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(trackItem.url);
                            } else {
                                // Request the deletion from the cache service
                                Intent intent =
                                        new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        trackItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true, including those whose action did nothing, such as
            // share while disabled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the three receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio462614_activity_title);
        // Defer loading the music controls section
        ViewStub musicControlsLayoutStub = findViewById(R.id.music_controls);
        // The music controls are inflated from a ViewStub. NO_ID keeps the inflated layout's own
        // id, which onToolbarSwatchReady later looks up as R.id.music_controls.
        if (musicControlsLayoutStub != null) {
            musicControlsLayoutStub.setLayoutResource(R.layout.music_controls);
            musicControlsLayoutStub.setInflatedId(ViewStub.NO_ID);
            View mainLayout = musicControlsLayoutStub.inflate();
            if (mainLayout == null) {
                // Nothing was inflated; hide the stub
                musicControlsLayoutStub.setVisibility(View.GONE);
            }
        }
        // Set the play button behavior
        if (playButton == null) {
            // These lookups depend on the stub inflation above, since play, pause, prev, next and
            // the indicators live in the music controls layout.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Set the pause button behavior
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Set the prev button behavior
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Set the next button behavior
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Set the shuffle indicator click event
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Set the repeat indicator click event
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Set up the recycler and click listener
        this.recyclerView = findViewById(R.id.recycler);
        // The list is laid out vertically. refreshAdapter adds the adapter later, once a playlist
        // exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Find this activity's index among the top-level activities
        if (activityIndex == -1) {
            // Finds this class in activity_000_classes by comparing the full class name with the
            // package name plus "." plus each entry. It stays -1 if there is no match.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int len = classNames.length;
            for (int i = 0; i < len; i++) {
                if (name.equals(prefix + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        boolean trackInfoDisplayed = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was under way, which forces the playlist
            // load below to use a maximum age of 0.
            trackInfoDisplayed = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh and expandability flags are restored here, so the else branch below
            // leaves them alone on recreation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to play once the service and playlist are ready. A
            // launch from a notification suppresses the play-from-start default.
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }
        // Set auto-play flag
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If playlist is not being loaded, load it
        if (!Audio462614_PlaylistManager.isLoading(this)) {
            // Flag if playlist is expandable and needs refresh action
            playlistExpandable = Playlist.isExpandable(this);
            // An expandable playlist is loaded asynchronously by the manager. Otherwise it is
            // built right away from the four resource arrays, with the saved shuffle and repeat
            // modes.
            if (playlistExpandable) {
                // Start the playlist load task and show progress
                needRefreshAction = true;
                // A maximum age of 86,400,000 ms (24 × 60 × 60 × 1000, one day) is used normally,
                // and 0 when the track info dialog was showing or being fetched.
                long maxAge = !showingTrackInfo && !trackInfoDisplayed ? 24 * 60 * 60 * 1000 : 0;
                startPlaylistLoad(maxAge);
            } else {
                // Build it from the resource arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This key matches expandPlaylist, so both ways of building the playlist produce
                // the same playlist identity.
                builder.key = "Audio462614/playlist_0";
                builder.state = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio462614_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio462614_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio462614_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio462614_track_types);
                builder.setTrackArrays(trackFiles, trackTitles, trackDescriptions, trackTypes);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                // The service is usually not bound yet, so any autoplay is left for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // Indicate if playlist is expandable
            if (savedInstanceState == null) {
                // The manager is already loading, for example after a configuration change. The
                // flags are computed only on a fresh start; otherwise they come from the saved
                // state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // If we're expanding, show the busy action
            if (Audio462614_PlaylistManager.isExpanding(this)) {
                // An expansion still running shows the refresh progress, or records it for when
                // the menu is created.
                showRefreshAction();
            }
        }
        // Set up volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        // Update the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The current rotation is recorded; theme colors are applied next, and
        // onToolbarSwatchReady can apply them again later.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Apply theme colors to the member fields
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: // Getting track info
                // Dialog 3 is the indeterminate progress shown while metadata is fetched.
                // onPrepareDialog starts the fetch each time it is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch with interruption and removes the dialog, so
                        // the next showDialog(3) builds it again and starts a new fetch.
                        // Cancelling after the task was cleared does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2: // Track info
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView =
                        layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so the
                                        // dialog's state is not saved or restored afterwards.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share is forced into the toolbar when enabled, and removed otherwise.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show/hide share menu item
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int iconId = R.drawable.ic_share_black_24dp;
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(iconId);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A refresh requested before this
        // point is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass is called through its three-argument overload with the inflater already
        // used here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled with interruption so its callback does not show a
        // dialog after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference is dropped here, the only place it is cleared.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the superclass also gets the item. The shuffle cases leave it
        // false on purpose.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast
                        .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh:
                // Expand the playlist
                saveListScroll();
                // The scroll position is saved first, since the expanded playlist replaces the
                // list contents and refreshAdapter scrolls back to the saved row.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String str = "";
                // When the service has a track, its title is shared even if it belongs to another
                // playlist, plus the URL for streams. Otherwise this playlist's current item is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    String text =
                            audioService.getTrackTitle();
                    if (text != null && text.length() > 0) {
                        if (!text.equals(getString(R.string.no_track))) {
                            str = getString(R.string.listening_to, text);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (str.length() > 0) {
                            str += " ";
                        }
                        str += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getCurrentItem is used only when an index is selected.
                    str = getListeningText(playlist.getCurrentItem());
                }
                // If all of the above produced nothing, the activity title in the listening_to
                // format is shared instead.
                if (str.length() == 0) {
                    str = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(shareIntent);
                handled = true;
                break;
            // Intentional fall-through: shuffle_mode_off sets SEQUENTIAL, and the null check in
            // the next case keeps it instead of replacing it with SHUFFLE.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            case R.id.shuffle_mode_on:
                if (shuffleMode == null) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                // Passing null shows no toast. handled stays false, so the superclass also sees
                // the item.
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            // The three repeat items fall through into shared code. Example: repeat_mode_single
            // sets ONE_TRACK, and the null check in the all case keeps it.
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
            case R.id.repeat_mode_single:
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    // Fall through to next repeat mode so we don't have to duplicate code
                }
            case R.id.repeat_mode_all:
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                // Without a playlist the mode is not changed, and the item is passed on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Stop is sent to the service whichever playlist it is playing, and the item counts as
            // handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreListScroll can return to the same row after a reload or
        // restart.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs call this every time they are shown, so each section is reset to match
        // the current fields.
        if (id == 2) {
            // Filling happens only while showingTrackInfo is set and the view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                            getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View headerTextView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View lineTextView =
                        trackInfoView.findViewById(R.id.artist_line);
                textView =
                        trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider line and text together when the text is
                // non-empty, and hides all three otherwise. The same pattern repeats below for
                // album, year, stream status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerTextView =
                        trackInfoView.findViewById(R.id.album_heading);
                lineTextView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerTextView =
                        trackInfoView.findViewById(R.id.year_heading);
                lineTextView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerTextView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                lineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerTextView =
                        trackInfoView.findViewById(R.id.description_heading);
                lineTextView = trackInfoView.findViewById(R.id.description_line);
                textView =
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is restored in a post so it runs after the
                            // dialog's content has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 needs a pending item, set by the track info menu entry or restored from
            // saved state.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live sources fetch stream metadata, local assets read their own file, and other
                // items fetch remote metadata. Each result reaches showTrackInfo through the
                // callback.
                if (item.source.isLive()) {
                    // A live URL equal to lastBadHtml skips the fetch and shows empty metadata.
                    if (isNewStatus(item.url)) {
                        this.pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void run(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void run(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Local assets are read from the APK assets, under the playlist's audio folder
                    // when it is set.
                    if (item.isLocalAsset()) {
                        @SuppressWarnings("unchecked")
                        AssetTrackInfoTask assetMetadataTask =
                                new AssetTrackInfoTask(callback);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String filename = item.url;
                            // audioFolder might be "" or null
                            String path  = playlist.audioFolder;
                            // Example: folder "sounds" and URL "a.mp3" give "sounds/a.mp3"; a null
                            // or "" folder gives "a.mp3".
                            if (path != null && !"".equals(path)) {
                                path += "/" + filename;
                            } else {
                                path = filename;
                            }
                            AssetFileDescriptor fileInfo = getAssets().openFd(path);
                            assetMetadataTask.execute(new AssetFileDescriptor[] { fileInfo });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears, with empty
                            // metadata. The task is never started.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        @SuppressWarnings("unchecked")
                        RemoteTrackInfoTask remoteMetadataTask =
                                new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteMetadataTask;
                        // Remote items pass their URL to RemoteTrackInfoTask.
                        remoteMetadataTask.execute(new String[] { item.url });
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed in a post, so the removal
                // runs after this prepare call returns.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode checked states
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // The submenu entry for the effective mode is checked; anything other than
                // SEQUENTIAL checks the shuffle-on entry.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int shuffleSubMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(shuffleSubMenuId);
                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }
        // Set repeat mode checked state
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // The entry defaults to repeat_mode_off, so OFF, or any mode without a case,
                // checks the off entry.
                int repeatSubMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatSubMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(repeatSubMenuId);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }
        // Update remaining action menu items
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes by requestStoragePermission.
        // An empty result array, as after an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                // The track comes from permissionRequestTrack, which requestStoragePermission
                // stored before asking.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(permissionRequestTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(permissionRequestTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(permissionRequestTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to the superclass.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable playlists are refreshed on return. EXPANDED expands again, and SAVED reloads
        // if the saved copy is older than one day (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio462614_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check for updates if saved playlist is older than one day
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set whenever the activity is about to be recreated with retained state.
        // onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current track info task
        AudioItem item = pendingTrackInfoItem;
        // A saved pending item tells onCreate that a fetch was in progress. The managed progress
        // dialog is shown again and onPrepareDialog restarts the fetch.
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // Save whether the track info is showing and its details
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing. Otherwise the last
        // stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save the progress status
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        // These flags restore the refresh action and the choice of loading path in onCreate.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read the playback source preference
        playbackSource = PodcastPreferences.getPlaybackSource(this);
        // Bind to the audio service
        if (!audioServiceBound && !audioServiceBinding) {
            // The binding flag blocks a second bind while the first connection is pending.
            // PLAYER_TYPE is passed on with the START action.
            audioServiceBinding = true;
            Intent intent =
                    new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null,
                            this, AudioService.class);
            intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service
        if (!cacheServiceBound) {
            // The cache service is bound on every start when not already bound. Its connection
            // callback switches caches and starts the cache sync.
            bindService(new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Create and register the audioservice receiver
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters and nulls it, so each start registers it exactly once.
            IntentFilter filter = new IntentFilter("com.DJ.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Registered for state, now-playing text, position, track and error broadcasts from
            // the audio service.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Register the SetRingtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Create and register the playlistmanager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Update playback UI
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is busy loading, expanding or
        // saving.
        if (playlistExpandable && !Audio462614_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled so it stops touching the activity, and its loop checks
        // isCancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind the audio service
        if (audioServiceBound) {
            // Unbinding resets both flags, so the next onStart binds again. audioService itself
            // keeps its reference.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // Unbind the audio cache service
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the SetRingtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached view references are dropped and looked up again after restart. Refresh
        // progress is hidden, and a pending request to show it is cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color was provided, so the controls keep their background.
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // The text color is applied as the active color. A -1 text color makes applyThemeColors
        // derive one from the toolbar theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout is set here; it contains the music-controls stub and the list that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * <h1>SetRingtoneReceiver</h1>
     * <p>
     * The receiver for broadcast messages related to the SetRingtoneService class.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * <h1>PlaylistManagerReceiver</h1>
     * <p>
     * The receiver for broadcast messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded results share most of their steps. Loading also saves the
            // playlist and refreshes the playback UI and blinking.
            if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist. A service with no playlist counts as a match.
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The effective modes are read before the replacement, because they can fall back
                // to the playlist field. They are then applied to the new playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio462614_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Gives the new playlist to the service when it shares the same identity,
                    // keeping the service's current track selected.
                    syncServicePlaylist(playlist);
                    // Refresh the adapter
                    refreshAdapter();
                    startCacheSync();
                    // Set shuffle and repeat indicators
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    // When the old playlist matched, the service is set to the new instance even
                    // if syncServicePlaylist returned early.
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startStatusBlink();
                        }
                    }
                }
            } else if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, without the save or UI refresh, and ending
                // by hiding the refresh progress.
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio462614_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Refresh the adapter
                    refreshAdapter();
                    startCacheSync();
                    // Set shuffle and repeat indicators
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The progress is hidden even when the manager had no playlist to return.
                hideRefreshAction();
            } else if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING changes anything, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * <h1>AudioCacheServiceReceiver</h1>
     * <p>
     * The receiver for messages sent by the AudioCacheService class; it ignores them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * <h1>AudioServiceReceiver</h1>
     * <p>
     * The receiver for broadcast messages related to the AudioService.
     * Broadcasts are ignored unless this activity's playlist is the one
     * the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service holds this activity's playlist, so
            // another playlist's playback does not change this screen.
            String action = intent.getAction();
            // Exit if playing a different playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // The state arrives by enum name and valueOf parses it. Preparing, Stopped, Playing
            // and Paused each update the controls, and the list is redrawn afterwards.
            if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                boolean preparing = state == AudioService.PlaybackState.Preparing;
                // Preparing shows the pause button, stops the blinking and resets progress to 0:00
                // while the title switches to the new track.
                if (preparing) {
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    showStatusBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                } else {
                    switch (state) {
                        // Stopped resets the controls. A title other than no_track is blanked, so
                        // the old track name does not linger.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            showStatusBlink();
                            // Example: a title of "Song" becomes "", while the no_track text is
                            // left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the whole playback UI, which also restarts the
                        // once-a-second progress updater.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            showStatusBlink();
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startStatusBlink();
                            break;
                        default:
                            break;
                    }
                }
                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows reflect the playback state, so the whole list is redrawn after each state
                // change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is used for both the bar and the time text.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message =
                        intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // An empty message shows no_track. A non-empty one is blanked when the service is
                // stopped and the title shows something other than no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Runs CacheSyncTask once the cache service is connected and the playlist exists, unless a
    // run is still going.
    private void startCacheSync() {
        // A task that has not reached FINISHED, whether pending or running, blocks a new run; a
        // finished one is replaced by a new task.
        if (audioCacheService != null && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /*
     * A task that brings the cache states of the playlist's items in line with
     * the cached files and with the track the service is playing. Returns
     * whether any state changed, in which case the list is refreshed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. The task reads the activity's playlist and
         * services from the background thread through this reference.
         */
        Audio462614 activity;

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object[] params) {
            // The result is true when any cache state or flag was changed, which onPostExecute
            // uses to decide whether to redraw the list.
            Boolean rc = false;
            // Without a playlist or a cache service, the task returns false and nothing changes.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Flag if external storage is present
                boolean externalStorage;
                // Both writable and read-only mounts count as present here, since the task only
                // checks that cached files exist.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorage = true;
                } else {
                    externalStorage = false;
                }
                // Flag if autodownloading
                boolean autoDownload = NetworkUtil.isOnUnmeteredNetwork();
                // The loop with the service connected also reconciles playback states; the loop
                // below without it checks only the files.
                boolean playlistMatches;
                if (activity.audioService != null) {
                    // Flag if current playlist is the service's playlist
                    playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Get the current track from the service
                    AudioItem currentItem = null;
                    // For another playlist, the empty item is used as the current track. isCurrent
                    // is also guarded by playlistMatches below, so no row is treated as playing.
                    if (playlistMatches) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size =
                            activity.playlist.size();
                    boolean found = false;
                    // The loop checks isCancelled before each item, so cancelling in onStop ends
                    // it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isCurrent = false;
                            // Both URLs are normalized and compared ignoring case, so small
                            // differences in URL form do not prevent a match.
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                isCurrent =
                                        AudioItem.normalizeUrl(item.url)
                                                .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            }
                            // Check if the item is in the cache
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUrl);
                                // A marked item must still have its cached file
                                if (cacheItem.marked) {
                                    // A marked item keeps its mark only while its cached file
                                    // exists on mounted storage. A missing file or empty file name
                                    // clears the mark.
                                    boolean valid = false;
                                    if (externalStorage && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String cachePath =
                                                activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(cachePath);
                                        valid = file.exists();
                                    }
                                    // If not valid, remove the marked flag
                                    if (!valid) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        found = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // Mark a downloaded item if its file exists, otherwise reset its state
                                    boolean valid = false;
                                    // A downloaded item becomes marked when its file exists, and
                                    // otherwise returns to NONE. Either way it counts as a change.
                                    // Example: on the next run the item is marked, its file still
                                    // exists, and nothing changes.
                                    if (externalStorage && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String cachePath =
                                                activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(cachePath);
                                        valid = file.exists();
                                    }
                                    if (valid) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheItemState.NONE);
                                    }
                                    found = true;
                                }
                                // Start queued downloads when auto-downloading is possible
                                CacheItem.CacheItemState itemState = cacheItem.state;
                                // Queued items start downloading only on an unmetered network, and
                                // only when remote and not live.
                                if (autoDownload && itemState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadWithDefaults(item.url);
                                    }
                                    // If the item is not playing on the service, but it is marked as streaming or playing, change the state to stopped
                                } else if ((itemState == CacheItem.CacheItemState.PLAYING || itemState == CacheItem.CacheItemState.STREAMING) &&
                                        (!playlistMatches || !isCurrent)) {
                                    // A row still labelled playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setItemState(itemUrl,
                                            CacheItem.CacheItemState.STOPPED);
                                    found = true;
                                }
                            }
                            // If the item is the service's current track, set the state to playing, streaming, or paused
                            if (playlistMatches && isCurrent) {
                                // The service's current track gets STREAMING or PLAYING while
                                // playing, or PAUSED while paused. This runs whether or not the
                                // item was already in the cache.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheItemState.PLAYING);
                                    }
                                    found = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheItemState.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                    // With the service connected, the result is whether any of the updates above
                    // ran.
                    rc = found;
                } else {
                    // The service is not connected, so only check the
                    // marked and downloaded items against their files.
                    boolean found = false;
                    // Without a service connection, only the file checks for marked and downloaded
                    // items run; playback states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.marked) {
                                    boolean valid = false;
                                    if (externalStorage && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String cachePath =
                                                activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(cachePath);
                                        valid = file.exists();
                                    }
                                    // If not valid, remove the marked flag
                                    if (!valid) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        found = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // Mark a downloaded item if its file exists, otherwise reset its state
                                    boolean valid = false;
                                    if (externalStorage && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String cachePath =
                                                activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(cachePath);
                                        valid = file.exists();
                                    }
                                    if (valid) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        // Reset the status
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheItemState.NONE);
                                    }
                                    found = true;
                                }
                            }
                        }
                    }
                    rc = found;
                }
            }
            // The Boolean result comes back to onPostExecute on the main thread.
            return rc;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean found = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and some state actually
            // changed.
            if (!isCancelled() && found) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
