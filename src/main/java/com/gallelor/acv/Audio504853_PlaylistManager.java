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
 * An {@link IntentService} subclass for managing (i.e. loading, expanding and saving) playlists
 * in a background thread.
 */
public class Audio504853_PlaylistManager extends IntentService {

    /**
     * Returned by getPrefsPrefix(). The status itself is stored under PREFS_NAME, which lacks the
     * trailing dot.
     */
    private static final String PREFS_PREFIX = "com.gallelor.acv.Audio504853.PlaylistManager.";

    /** Name of the shared preferences in which the status is stored. */
    private static final String PREFS_NAME = "com.gallelor.acv.Audio504853.PlaylistManager";

    /**
     * Static variable holding the current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value last persisted by setStatus(). It is volatile because onHandleIntent()
     * writes it on the worker thread while onDestroy() reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and marked cancelled from the main thread in onStartCommand()
     * and onDestroy(). It is reused for loading and saving, so it holds whichever task ran last.
     */
    private volatile Playlist.PlaylistLoader fileTask;

    /**
     * Kept after an expansion ends, so a cancelled expander from an earlier EXPAND also makes a
     * later LOAD in this instance count as cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by ACTION_CANCEL and never cleared, so every later LOAD or EXPAND
     * handled by this instance takes its cancelled path.
     */
    private volatile boolean cancelled;

    /**
     * LocalBroadcastManager used to send status broadcasts to any activities.
     */
    private LocalBroadcastManager broadcaster;

    /** Stops this {@link IntentService service} from running. */
    private static final String ACTION_CANCEL =
        "com.gallelor.acv.Audio504853.PlaylistManager.action.CANCEL";

    /** Loads a playlist from file. */
    private static final String ACTION_LOAD =
        "com.gallelor.acv.Audio504853.PlaylistManager.action.LOAD";

    /** Expands the current playlist using the specified resource ids. */
    private static final String ACTION_EXPAND =
        "com.gallelor.acv.Audio504853.PlaylistManager.action.EXPAND";

    /** Saves the current playlist to the provided filename. */
    private static final String ACTION_SAVE =
        "com.gallelor.acv.Audio504853.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.gallelor.acv.PlaylistManager.extra.FILENAME";

    /**
     * Extra used to pass a maximum age (in milliseconds) for the playlist to
     * {@link #ACTION_LOAD}.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.gallelor.acv.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * ACTION_EXPAND needs all four resource-id extras. A missing one reads as 0, which
     * getStringArray() rejects with Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.gallelor.acv.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.gallelor.acv.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.gallelor.acv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.gallelor.acv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.gallelor.acv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcast action when the playlist has been loaded successfully. */
    static final String ACTION_PLAYLIST_LOADED =
        "com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast action when the playlist has not been loaded successfully. */
    static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action when the playlist has been expanded successfully. */
    static final String ACTION_PLAYLIST_EXPANDED =
        "com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action when the playlist has been saved successfully. */
    static final String ACTION_PLAYLIST_SAVED =
        "com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast action when an error is encountered. */
    static final String ACTION_ERROR =
        "com.gallelor.acv.Audio504853.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID =
        "com.gallelor.acv.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries a PlaylistStatus name, so receivers can tell which step failed.
     */
    private static final String EXTRA_STATUS =
        "com.gallelor.acv.PlaylistManager.extra.STATUS";

    /** Default constructor. */
    public Audio504853_PlaylistManager() {
        // Names the worker thread that IntentService runs onHandleIntent() on.
        super("Audio504853_PlaylistManager");
    }

    /**
     * Helper method to create an {@link #ACTION_LOAD} Intent.
     *
     * @param context A Context to create the Intent from.
     * @param fileName Name of the file to load.
     * @return An Intent for {@link #ACTION_LOAD}.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent loadIntent =
        	new Intent(ACTION_LOAD, null, context, Audio504853_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A value of 0 turns off the age check in loadPlaylist(), so a load started from this
        // intent never ends as STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist from file.
     *
     * @param fileName The name of the file to load.
     * @param maxAgeMillis The maximum age in milliseconds of the file.
     * @return The loaded playlist, or null if loading failed or was cancelled, or if the file was
     *			out of date.
     */
    private Playlist loadPlaylist(final String fileName,
    							  final long maxAgeMillis) {
        Playlist newPlaylist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before load() so the time spent reading the file does not count towards
                // its age.
                final long currentTime = System.currentTimeMillis();
                fileTask.load(this, fileName);
                // A cancelled load returns null without changing the status, leaving whatever the
                // caller set, which is LOADING from onHandleIntent(). A failed one ends as
                // ERROR_LOADING.
                if (!fileTask.isCancelled()) {
                    if (!fileTask.hasFailed()) {
                    	
                    	// Check that the file isn't out of date, if a maximum age is specified:
                    	final long millisSinceSaved = currentTime - fileTask.savedTimestamp;
                        // Example: with maxAgeMillis 86,400,000 (one day), a file saved 90,000,000
                        // ms ago is STALE and one saved 3,600,000 ms ago is FRESH. A negative
                        // difference means the saved timestamp is in the future, which also counts
                        // as STALE.
                        if (maxAgeMillis <= 0L
                        		|| (millisSinceSaved >= 0
                        				&& millisSinceSaved <= maxAgeMillis)) {
                            newPlaylist = fileTask.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is told before onHandleIntent() checks for cancellation
                            // and before currentPlaylist is replaced.
                            AudioService.onPlaylistLoaded(newPlaylist);

                        } else {
                        	
                            // Current time is before file's saved timestamp, or file's age
                        	// exceeds limit:
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (final FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Returns the {@link PlaylistStatus status} of the current playlist, as stored in shared
     * preferences. If it has no value in shared preferences, <code>PlaylistStatus.UNKNOWN</code>
     * is returned.
     *
     * @param ctx A ContextWrapper - likely a Context or an IntentService that extends it.
     * @return The {@link PlaylistStatus status} of the current playlist, or
     *         <code>PlaylistStatus.UNKNOWN</code>.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reading from preferences rather than the instance field lets
        // callers without a service instance see the status, including one left over from an
        // earlier run.
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // A stored string that is not a PlaylistStatus name makes valueOf() throw
                // IllegalArgumentException instead of returning UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString(
                            "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix of the shared preferences which store data about the <em>status</em> of
     * this class's execution.
     *
     * @return A string prefix for shared preferences which store data about the current playlist.
     */
    public static String getPrefsPrefix() {
        return PREFS_PREFIX;
    }

    /**
     * Sets the current playlist to that given.
     *
     * @param playlistToPlay The playlist to play.
     */
    static void setCurrentPlaylist(final Playlist playlistToPlay) {
        // Null is accepted here; afterwards ACTION_EXPAND reports ERROR_EXPANDING and ACTION_SAVE
        // reports ERROR_SAVING.
        currentPlaylist = playlistToPlay;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlistToSave The playlist to save.
     * @param fileName The full path and name of the file to which the playlist should be saved.
     */
    private void savePlaylist(final Playlist playlistToSave, final String fileName) {
        boolean saved = false;
        // A null playlist or a null or empty fileName skips saving and goes straight to
        // ERROR_SAVING.
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlistToSave);
            if (fileTask != null) {
                try {
                    fileTask.save(this, fileName);
                    // Set only after save() returns normally. An IOException leaves it false so
                    // the error path below runs; other exceptions propagate.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // fileName may be null here, in which case broadcastError() omits the filename extra.
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the current status of this Service, and stores the new status in the shared
     * preferences.
     *
     * @param newStatus The new status of this service.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // Every change is persisted so the static readers see it. The field is assigned first
        // because broadcastError() reports it.
        storeStatus("STATUS", status);
    }

    /**
     * Broadcasts that we have successfully saved the playlist.
     *
     * @param fileName The full path and name of the file to which the playlist
     *                 has been saved.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent saved = new Intent();
        saved.setAction(ACTION_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(saved);
    }

    /**
     * Stores the current status in a value within the shared preferences.
     *
     * @param key The key to use to store the {@link PlaylistStatus status}.
     * @param newStatus The status to store in the shared preferences.
     */
    private void storeStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously on the worker thread, so the stored value is in
                // place before any broadcast sent after setStatus().
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast with the current status of this Service. Also includes the provided
     * filename and playlist identifier if applicable.
     *
     * @param filename The filename used when attempting to load a playlist from file or to save it
     *                 to file. Can be null.
     * @param playlistId The unique identifier of the Playlist which was being expanded. Can be
     *                   null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the field's current value, so callers must set the failing status before calling
        // this.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    /**
     * Getter method for this class's {@link #currentPlaylist}.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether this Service is expanding a playlist, or was expanding one when it was last
     * running.
     *
     * @param activity The activity we are calling from.
     * @return True if the service is expanding a playlist now.
     */
    static boolean isExpanding(final ContextWrapper activity) {
        // Reads the persisted status, so true can also mean an earlier run stopped while
        // expanding.
        return (readStatus(activity) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether this Service is loading a playlist, or was loading one when it was last
     * running.
     *
     * @param activity The activity we are calling from.
     * @return True if the service is loading a playlist now.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper activity) {
        final PlaylistStatus playlistStatus = readStatus(activity);
        return ((playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks whether this Service is saving a playlist, or expanding one and then saving it, or
     * was doing this when it was last running.
     *
     * @param activity The activity we are calling from.
     * @return True if the service is saving a playlist now.
     */
    static boolean isSavingOrExpanding(final ContextWrapper activity) {
        final PlaylistStatus playlistStatus = readStatus(activity);
        // EXPANDING counts here because an expansion may be followed by a save.
        return ((playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get handle to a LocalBroadcastManager which delivers Intents to receivers within this app
        // only:
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Stop the file task if it isn't saving, and stop any expansion:
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isPending() || fileTask.isRunning()) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
        	if (expander.isPending() || expander.isRunning()) {
        		expander.cancel();
        	}
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(final Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = workIntent.getStringExtra(EXTRA_FILENAME);
                
                // Get the maximum age of the playlist file, defaulting to one day:
                final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                															86400000L);
                // The default above, 86,400,000 ms, is 24 × 60 × 60 × 1000 and applies only when
                // the extra is absent; createLoadIntent() always supplies 0. A null or empty
                // filename skips loading and reports ERROR_LOADING.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    final Playlist newPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Checks the flag and both tasks because a cancel from onStartCommand() can
                    // arrive at any point during the load. Once cancelled, even a loaded playlist
                    // is dropped and currentPlaylist is left unchanged.
                    if (!cancelled
                    		&& (fileTask == null || !fileTask.isCancelled())
                    		&& (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            final Intent loaded = new Intent();
                            loaded.setAction(ACTION_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist:
                            currentPlaylist = newPlaylist;
                            loaded.putExtra(EXTRA_FILENAME, playlistFileName);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(loaded);
                        } else {
                            // Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
                            // these apart.
                            final Intent notLoaded = new Intent();
                            notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcaster.sendBroadcast(notLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean expanded = false;
                // Read once into a local so the rest of this branch works on one playlist even if
                // currentPlaylist is reassigned.
                final Playlist masterPlaylist = currentPlaylist;
                if (masterPlaylist != null) {
                    final String masterId = masterPlaylist.id;
                    final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                                    workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                                    workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // "".equals() is false for null, so a missing filename still enables saving
                    // here; savePlaylist() then rejects it with ERROR_SAVING.
                    boolean saveAfterExpand = (
                    		!"".equals(filename)
                    			&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if (masterPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        masterPlaylist.id, masterPlaylist.name);
                                if (expander != null) {

                                    final String[] files = resources
                                            .getStringArray(filesResId);
                                    final String[] titles = resources
                                            .getStringArray(titlesResId);
                                    final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                    // Metadata is copied from the master onto the expander before
                                    // expand() builds the new playlist.
                                    expander.description = masterPlaylist.description;
                                    expander.category = masterPlaylist.category;
                                    expander.author = masterPlaylist.author;
                                    expander.language = masterPlaylist.language;

                                    expandedPlaylist =
                                        expander.expand(files, titles, descriptions, trackTypes)
                                                .build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylist.id);
                        return;
                    }

                    // Checked before the result, so a cancelled expansion that still produced a
                    // playlist is reported as cancelled and is neither published nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterId);
                        saveAfterExpand = false;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        expanded = true;
                        // Receives the expanded playlist before it replaces currentPlaylist
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the current playlist:
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, masterId);
                        saveAfterExpand = false;
                    }

                    // On this path the status moves from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING.
                    if (expanded) {

                        // Save the expanded playlist if we have been asked to do so:
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist id is sent because there is no current playlist.
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // currentPlaylist may be null, in which case savePlaylist() reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist to the filename provided:
                final Playlist playlist = currentPlaylist;
                final String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand. The intents queued before this one
                // have reported it, so the service stops now.
                stopSelf();
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Handled here on the main thread because IntentService runs queued intents one at
                // a time. A cancel waiting in the queue would only be seen after the current load
                // or expansion finished.
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent() stops the service
        // when it gets there.
        return super.onStartCommand(intent, flags, startId);
    }
}
