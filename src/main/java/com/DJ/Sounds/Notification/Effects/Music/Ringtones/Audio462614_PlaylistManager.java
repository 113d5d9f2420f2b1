package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio462614_PlaylistManager extends IntentService {
	/** Broadcast manager for sending broadcasts */
	private LocalBroadcastManager broadcastManager;
	// The current status of the service
	private volatile PlaylistStatus status;
	// The current playlist
	private static Playlist currentPlaylist;
	// Flag for cancelling a running task
	private volatile boolean cancelled;
	// The current playlist as it is being loaded
	private volatile Playlist.PlaylistStorage storage;
	// The current playlist as it is being expanded
	private volatile Playlist.PlaylistExpander expander;

	// Intent actions / broadcasts
	private static final String PREFIX =  "com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.";
	// Prefix of the intent extras
	private static final String EXTRA_PREFIX = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.";
	// Name of the preferences file holding the status
	private static final String PREFERENCES_NAME = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager";
	// Preference key of the status
	private static final String STATUS = "STATUS";
	
	/** Load a playlist */
	public static final String ACTION_LOAD =
			PREFIX + "action.LOAD";
	/** Expand a playlist */
	public static final String ACTION_EXPAND =
			PREFIX + "action.EXPAND";
	/** Save a playlist */
	public static final String ACTION_SAVE =
			PREFIX + "action.SAVE";
	/** Cancel a task */
	public static final String ACTION_CANCEL =
			PREFIX + "action.CANCEL";
	// Broadcasts
	/** Playlist loaded */
	public static final String BROADCAST_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Playlist not loaded */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Playlist expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Playlist saved */
	public static final String BROADCAST_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Error */
	public static final String BROADCAST_ERROR =
			PREFIX + "broadcast.ERROR";
	// Parameters for broadcasts
	/** Name of a saved playlist's filename */
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	/** Maximum age in milliseconds of a saved playlist: older playlists are
	 * ignored and not loaded */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** Identifier of a playlist */
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/** Service status */
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	/** Save playlist after expanding it? */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** Resource id of an array of names of files */
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** Resource id of an array of playlist entry titles */
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/** Resource id of an array of playlist entry descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** Resource id of an array of playlist entry track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Constructor: required empty constructor for services.
	 */
	public Audio462614_PlaylistManager() {
		super("Audio462614_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds an intent that starts this service to perform action ACTION_LOAD
	 * for the given filename.
	 * 
	 * @see IntentService
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio462614_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a load started from this
		// intent never reports STALE. An intent without this extra gets 86400000 ms (one day) in
		// onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Retrieve and deserialize a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// The time is taken before load so that the time spent reading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() ||
						storage.state == 
						Playlist.PlaylistStorage.LoadState.FAILED) {
					// On cancel no status is written here; onHandleIntent then reports the cancel.
					// A failure reports a NOT_LOADED broadcast with ERROR_LOADING.
					if (!storage.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - storage.timestamp;
					// The check runs only when maxAgeMillisecs is positive. A negative age means
					// the saved timestamp lies in the future and is treated as stale too. Example:
					// with a limit of 86400000 and a playlist saved 90000000 ms ago, the status
					// becomes STALE and null is returned.
					if (maxAgeMillisecs > 0 &&
							(age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(storage, 
								this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Read status from persistent storage
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pl =
				cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pl != null) {
			if (pl.contains(STATUS)) {
				// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming
				// a constant breaks reading a status saved under the old name.
				result = PlaylistStatus.valueOf(pl.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	// Get the prefix used for actions
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	// Set the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist is held in a static field, so it outlives each service instance; it is
		// shared by every intent.
		Audio462614_PlaylistManager.currentPlaylist = playlist;
	}
	
	// Save a playlist
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			// The status is set before the storage is built, so a failing save leaves SAVING only
			// until ERROR_SAVING replaces it.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ie) {
					ie.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * Set the status of the service.
	 * 
	 * @param status
	 *            Service status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in memory for broadcasts and also persisted, so that the static is*
		// checks can read it without a service instance.
		this.status = status;
		putStatus(STATUS, status);
	}

	/**
	 * Write a status preference.
	 * 
	 * @param key
	 * @param status
	 */
	private void putStatus(String key, PlaylistStatus status) {
		// Write the player status to persistent storage
		SharedPreferences pl =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE );
		if (pl != null) {
			SharedPreferences.Editor ed = pl.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status as soon as setStatus returns.
				ed.commit();
			}
		}
	}
	
	// Send a broadcast to announce that a playlist was saved
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Export the filename of the new playlist
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	// Send a broadcast to announce an error
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Export the status of the service
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	// Get the currently loaded playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last status written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determine if the service is busy loading a playlist.
	 * 
	 * @return true if the service is busy loading a playlist
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// Expanding counts as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determine if the service is busy saving a playlist.
	 * 
	 * @return true if the service is busy saving a playlist
	 */

	static boolean isBusy(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as busy because an expand may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is not cut short. Only a pending or running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null &&
				(storage.state == Playlist.PlaylistStorage.LoadState.PENDING ||
				storage.state == Playlist.PlaylistStorage.LoadState.RUNNING)) {
			storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		}
		if (expander != null &&
				(expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
				expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			expander.cancel();
		}
	     super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// The status is set to LOADING before the filename is checked, so a bad request
				// moves LOADING to ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAge);
				// The check runs after loadPlaylist, so a load cancelled part way reports
				// CANCELLED_LOADING even if a playlist was built. In that case the result is not
				// made current.
				if (cancelled || (storage != null && storage.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// Broadcast the loaded playlist
					if (p != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(p);
						// Export the filename of the new playlist
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Export the status of the service
						i.putExtra(EXTRA_STATUS, status.name());
						// Export the filename of the requested playlist
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist p = getCurrentPlaylist();
				if (p != null) {
					playlistId = p.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing extra gives resource id 0, and getStringArray throws
				// Resources.NotFoundException for it, so all four arrays must be supplied.
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename =
						intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename gives null, which passes this test; savePlaylist then rejects
				// it with ERROR_SAVING rather than skipping the save.
				final boolean saveAfter = (!"".equals(saveFilename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// The expanded playlist, if any
				Playlist expanded = null;
				// This cancel check runs only before expanding begins; a cancel that arrives
				// during addTracks is caught through the expander below.
				if (cancelled) {
					expanded = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (p != null) {
					Resources r = getResources();
					if (r != null) {
						expander =
								new Playlist.PlaylistExpander(p.id, p.name);
						if (expander != null) {
							final String[] filenames =
									r.getStringArray(filesResId);
							final String[] titles =
									r.getStringArray(titlesResId);
							final String[] descriptions =
									r.getStringArray(descriptionsResId);
							final String[] trackTypes =
									r.getStringArray(trackTypesResId);
							expander.title = p.title;
							expander.category = p.category;
							expander.description = p.description;
							expander.options = p.options;
							expanded = expander.
							addTracks(filenames, titles, descriptions, trackTypes).build();
						} else {
							expanded = null;
						}
					}
				}
				// An expander cancelled from another thread wins over a completed result, and the
				// result is dropped.
				if (expander != null && expander.isCancelled()) {
					expanded = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The AudioService callback gets the playlist as it was before expanding; the
					// expanded one only becomes current a few lines below.
					AudioService.onPlaylistExpanded(p);
					// Broadcast the expanded playlist
					if (expanded != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						// Export the id of the expanded playlist
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(i);
					}
					if (saveAfter) {
						// Start saving the expanded playlist
						savePlaylist(expanded, saveFilename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; this first call marks the service busy while the
				// current playlist is fetched.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist p = getCurrentPlaylist();
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Interrupt load: uses cancelled flag
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			// ACTION_CANCEL is handled here, on the main thread, because onHandleIntent runs
			// queued intents one at a time on the worker thread; a cancel queued behind a running
			// load or expand would only be seen after that task ended. The flag is volatile so the
			// worker sees it.
			cancelled = true;
			if (storage != null) {
				storage.state =
						Playlist.PlaylistStorage.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// A cancel intent is still passed on and reaches onHandleIntent, where the ACTION_CANCEL
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
