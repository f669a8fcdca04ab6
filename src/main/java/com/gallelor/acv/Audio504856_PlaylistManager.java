package com.gallelor.acv;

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
 * Manages playlists - saving, loading, expanding, reading status, etc.
 */
public class Audio504856_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.gallelor.acv.Audio504856.PlaylistManager.";
	private static final String ACTION_COMMAND_PREFIX = ACTION_PREFIX + "action.";
	/**
	 * For loading a playlist with given file path / name.
	 */
	private static final String ACTION_LOAD_PLAYLIST = ACTION_COMMAND_PREFIX + "LOAD";
	/**
	 * For saving a playlist with given file path / name.
	 */
	private static final String ACTION_SAVE_PLAYLIST = ACTION_COMMAND_PREFIX + "SAVE";
	/**
	 * For expanding a given playlist with given file path / name.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_COMMAND_PREFIX + "EXPAND";
	/**
	 * For cancelling the playlist manager for any reason.
	 */
	private static final String ACTION_CANCEL = ACTION_COMMAND_PREFIX + "CANCEL";
	/**
	 * Extras use a prefix without the "Audio504856" segment. EXTRA_BROADCAST_FILENAME resolves to
	 * the same key as EXTRA_PARAM_FILENAME.
	 */
	private static final String PARAM_PREFIX = "com.gallelor.acv.PlaylistManager.extra.";
	/**
	 * Parameter for the path or file name of a given playlist.
	 */
	private static final String EXTRA_PARAM_FILENAME = PARAM_PREFIX + "FILENAME";
	/**
	 * Parameter for maximum age that a cached version of a playlist should be, in milliseconds. A value of 0 or less skips the age check.
	 */
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Parameter for resource ID for array of files.
	 */
	private static final String EXTRA_PARAM_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
	/**
	 * Parameter for resource ID for array of titles - corresponding indicies to files.
	 */
	private static final String EXTRA_PARAM_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
	/**
	 * Parameter for resource ID for array of descriptions - corresponding indicies to files and titles.
	 */
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * Parameter for resource ID for array of trackTypes - corresponding indicies to files,titles, and descriptions.
	 */
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Parameter for whether the expanded playlist should be saved to the given file name afterwards.
	 */
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * When a playlist has been loaded
	 */
	/* package */static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/* package */static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/* package */static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/* package */static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/* package */static final String ACTION_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Used in conjunction with <code>EXTRA_PARAM_FILENAME</code>
	 */
	/* package */static final String EXTRA_BROADCAST_FILENAME =
			PARAM_PREFIX + "FILENAME";
	/**
	 * Used to report the playlist ID of a playlist after it has been loaded or expanded.
	 */
	/* package */static final String EXTRA_BROADCAST_PLAYLIST_ID =
			PARAM_PREFIX + "PLAYLIST_ID";
	/**
	 * Used to report the status of the playlist manager, the playlist, or about the process of working with it.
	 */
	/* package */static final String EXTRA_BROADCAST_STATUS =
			PARAM_PREFIX + "STATUS";
	/**
	 * Set once a cancel request has been received.
	 */
	private volatile boolean cancelled;
	/**
	 * These are volatile because the worker thread writes them, and onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Playlist that has been most recently loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	public Audio504856_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super(Audio504856_PlaylistManager.class.getSimpleName());
	}
	/**
	 * Build the intent for a LOAD operation.
	 * 
	 * @param context
	 *            the context
	 * @param filename
	 *            the file or resource name
	 * @return an appropriately configured intent
	 */
	/* package */static Intent buildLoadIntent(Context context, String filename) {
		Intent result =
				new Intent(ACTION_LOAD_PLAYLIST,
						null, context, Audio504856_PlaylistManager.class);
		result.putExtra(EXTRA_PARAM_FILENAME, filename);
		// A max age of 0 turns the age check off. A load intent built elsewhere without this extra
		// gets the one-day default instead.
		result.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	/**
	 * Load playlist.
	 * 
	 * @param filename
	 *            the file or resource name
	 * @param maxAgeMilliSecs
	 *            the maximum accepted age of the loaded copy, or 0 or less to accept any age
	 * @return the loaded playlist, or null if none could be used
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		PlaylistStatus desiredStatus;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				boolean usefulPlaylist = !(loader.isCancelled()) && !(loader.hasFailed());
				if (usefulPlaylist) {
					long loadAge = timeNow - loader.savedTimestamp;
					// This is true only when an age limit applies, i.e. maxAgeMilliSecs is
					// positive.
					boolean checkAge = 0 < maxAgeMilliSecs;
					// A negative age counts as stale, the same as one over the limit. For example,
					// with a limit of 60000 ms, an age of 90000 ms or of -5 ms returns null with
					// status STALE.
					if (checkAge && (0L > loadAge || loadAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load leaves the status unchanged.
				return result;
			} catch (FileNotFoundException fileNotFound) {
				desiredStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioException) {
				ioException.printStackTrace();
				desiredStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only exceptions reach this point. A cancelled or failed load returns earlier.
			setStatus(desiredStatus);
		}
		return result;
	}
	/**
	 * Read the status variable that is stored in preferences.
	 * 
	 * @param context
	 *            the context
	 * @return the status found, or if none, <code>PlaylistStatus.UNKNOWN</code>.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The preferences file name is the action prefix without its trailing dot, e.g.
		// "com.gallelor.acv.Audio504856.PlaylistManager". storeStatus builds the same name, and
		// the two must stay identical or stored statuses are never read back.
		final String APP_PREFS_NAME = ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1));
		final String STATUS = "STATUS";
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. Renaming a constant breaks reading a value stored under the old name. The
			// stored value also outlives the process, so a status such as LOADING can still be
			// read after the process has been killed mid-load.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	/**
	 * Get action prefix.
	 * 
	 * @return the prefix shared by the actions of this service
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	/**
	 * Save the given playlist to the given filename. On failure, or if either is missing, an error is broadcast.
	 * 
	 * @param p
	 *            the playlist to save
	 * @param filename
	 *            the file name to save to
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, skips saving and goes straight to
		// ERROR_SAVING.
		if (null != p && null != filename && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here. broadcastError then leaves the filename extra out.
		broadcastError(filename, null);
	}
	/**
	 * Set the playlist manager status. Also store the status to preferences.
	 * 
	 * @param desiredStatus
	 *            the status to set
	 */
	private void setStatus(PlaylistStatus desiredStatus) {
		this.status = desiredStatus;
		// commit() writes synchronously, so the stored status is updated before any broadcast that
		// follows. Receivers calling readStatus therefore see the new value.
		storeStatus("STATUS", desiredStatus);
	}
	/**
	 * Broadcast that playlist has been saved.
	 * 
	 * @param filename
	 *            the filename of the playlist file that was saved
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcast);
	}
	/**
	 * Store a status value to preferences.
	 * 
	 * @param key
	 *            the preference key
	 * @param playlistStatus
	 *            the status to store
	 */
	private void storeStatus(String key, PlaylistStatus playlistStatus) {
		final String APP_PREFS_NAME = ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1));
		SharedPreferences prefs = this.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString(key, playlistStatus.name());
				ed.commit();
			}
		}
	}
	/**
	 * Broadcast an error that has taken place.
	 * 
	 * @param filename
	 *            the filename, or null if not relevant to the error
	 * @param playlistID
	 *            the playlist ID, or null if not relevant to the error
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent along, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_BROADCAST_STATUS, this.status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
		}
		if (null != playlistID) {
			broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistID);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}
	/**
	 * Retrieve current playlist.
	 * 
	 * @return the most recently loaded or expanded playlist, or null
	 */
	/* package */static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Report whether the stored status says that a playlist is being expanded.
	 * 
	 * @param context
	 *            the context to read the stored status from
	 * @return true, if still expanding, otherwise false
	 */
	/* package */static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	/**
	 * Report whether the stored status says that a playlist is being loaded or expanded.
	 * 
	 * @param contextWrapper
	 *            the context to read the stored status from
	 * @return true, if loading or expanding, otherwise false
	 */
	/* package */static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	/**
	 * Report whether the stored status says that a playlist is being saved or expanded.
	 * 
	 * @param contextWrapper
	 *            the context to read the stored status from
	 * @return true, if saving or expanding, otherwise false
	 */
	/* package */static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this, so nothing can be sent before onCreate. Local
		// broadcasts reach receivers in this process only.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save in progress is deliberately left running when the service is destroyed. Only
		// loads and expansions are cancelled.
		if (PlaylistStatus.SAVING != status) {
			if (null != loader) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				long maxAgeMilliSecs =
						intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));
				if (null != filename && !("".equals(filename))) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation through the flag, the loader or an expander held by this
					// instance all count. Any of them turns the outcome into CANCELLED_LOADING,
					// even if a playlist was loaded.
					final boolean stuffToDo = !cancelled && !(null != loader && loader.isCancelled()) && !(null != expander && expander.isCancelled());
					if (!(stuffToDo)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != loadedPlaylist) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(loadedPlaylist);
						broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
						broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, loadedPlaylist.id);
						this.broadcaster.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_BROADCAST_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				if (null != unexpandedPlaylist) {
					final String playlistID = unexpandedPlaylist.id;
					// All four IDs must name string-array resources. The default 0 is not a valid
					// resource ID, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId =
							intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (null != res) {
							this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (null != this.expander) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								this.expander.created = unexpandedPlaylist.created;
								this.expander.updated = unexpandedPlaylist.updated;
								this.expander.description = unexpandedPlaylist.description;
								this.expander.source = unexpandedPlaylist.source;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation seen after the build takes priority over a built playlist,
					// which is then discarded.
					if (null != this.expander && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before any save, so a
						// later SAVE request writes the expanded version.
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcaster.sendBroadcast(broadcast);
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, and moves the status on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid. With no current
				// playlist it ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled when onStartCommand is fired. The intents queued before this one have
				// reported it, so the service stops now.
				this.stopSelf();
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, while onHandleIntent runs queued requests one at a time on
		// a worker thread. A CANCEL must be acted on here, because in the queue it would only be
		// reached after the work it is meant to stop.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != this.loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != this.expander) {
				this.expander.cancel();
			}
		}
		// The CANCEL intent is still passed on and queued. onHandleIntent then stops the service.
		return super.onStartCommand(intent, flags, startId);
	}
}
