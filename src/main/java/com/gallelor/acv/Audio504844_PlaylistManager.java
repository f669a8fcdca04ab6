/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the isExpanding-style helpers without binding to the service. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests
 * work on, so those need a LOAD or a setCurrentPlaylist call first. CANCEL acts at once in
 * onStartCommand on the main thread by marking the running loader or expander cancelled, while its
 * queued copy only stops the service.
 */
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

public class Audio504844_PlaylistManager extends IntentService {
    /**
     * Private, so of the four requests only LOAD has a builder here (createLoadIntent); all four
     * start with the getActionPrefix string.
     */
    private static final String ACTION_CANCEL = "com.gallelor.acv.Audio504844.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.gallelor.acv.Audio504844.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.gallelor.acv.Audio504844.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.gallelor.acv.Audio504844.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.gallelor.acv.Audio504844.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Static, so it outlives this service instance, which IntentService stops once its queue is
     * empty; other package classes reach it through the static getter and setter.
     */
    private static Playlist currentPlaylist = null;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gallelor.acv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.gallelor.acv.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.gallelor.acv.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.gallelor.acv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.gallelor.acv.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gallelor.acv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.gallelor.acv.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.gallelor.acv.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gallelor.acv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_NAME = "com.gallelor.acv.Audio504844.PlaylistManager";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000; this is the age limit a LOAD intent gets when it
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    static final long MILLISECS_PER_DAY = 86400000;
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * this class never resets it, so after a CANCEL, later LOAD and EXPAND requests on this
     * instance that reach their cancel checks end as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Hold the job now running or last run, so onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN, the same value readStatus returns when no status has been stored yet.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio504844_PlaylistManager() {
        super("Audio504844_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off loadPlaylist's age check; an intent without this
     * extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio504844_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a fresh PlaylistLoader kept in this.loader, so a CANCEL can reach it
     * mid-load; returns the playlist only when the status ends as FRESH, otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus failureStatus;
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null without setting a status, so the status stays as
                // the caller left it. A failed one ends as ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // With maxAge 86400000, a file saved two days earlier gives age 172800000,
                    // which is over the limit, so it ends STALE; one stamped 5000 ms ahead gives
                    // age -5000 and also ends STALE.
                    long age = now - this.loader.savedTimestamp;
                    // a positive maxAge rejects playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation or sets currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, from any context. A missing key gives UNKNOWN,
     * and a stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences == null || !preferences.contains(PREF_STATUS)) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Shared start of every ACTION_ and BROADCAST_ string here, but not of the EXTRA_ keys, which
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.gallelor.acv.Audio504844.PlaylistManager.";
    }

    /**
     * Lets code outside the service supply the playlist that a later EXPAND or SAVE request works
     * on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once, and the error broadcast carries
     * the filename only when it is non-null; otherwise the playlist is wrapped in a
     * PlaylistLoader, whose save writes it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Must come before this.loader is replaced, since onDestroy leaves the loader alone only
        // while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * All status changes go through here, so the field and the stored preference stay equal;
     * commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads this.status, so callers set the failing status first; the filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These poll the stored status, not a live service, so after onDestroy they still report the
     * last status committed, because onDestroy writes none.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast below goes through
        // broadcastManager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is marked cancelled when the service is destroyed, but a
        // loader in use while the status is SAVING is skipped.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, so each action runs
        // to its end before the next queued intent starts.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so a CANCEL that arrived mid-load overrides
                // whatever status the load set; the expander can only test as cancelled if an
                // earlier EXPAND on this instance was cancelled.
                if (this.cancelRequested || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast goes out, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist from four string-array resources named by the
                // intent into a new Playlist that keeps the original's id, name, directory,
                // lastModified, sourceFile and maxAge.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a missing (null) one still reads the
                    // flag, and a requested save then fails in savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A CANCEL handled before the expander exists stops the request here.
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (this.expander != null) {
                                // Each of the four res-id extras must name a string-array
                                // resource; the default 0 names none, and getStringArray throws
                                // Resources.NotFoundException for it.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.directory = originalPlaylist.directory;
                                currentExpander.lastModified = originalPlaylist.lastModified;
                                currentExpander.sourceFile = originalPlaylist.sourceFile;
                                currentExpander.maxAge = originalPlaylist.maxAge;
                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL that arrives while expand runs reaches this.expander through
                    // onStartCommand and is caught here.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        // Saving runs after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reads the static current playlist, so a SAVE
                // with nothing loaded ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand; the intents queued before this one
                // have reported it, so the service stops now
                stopSelf();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent is delivered, before super queues it behind
        // earlier intents, so a CANCEL stops the load or expand the worker is busy with now
        // instead of waiting its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
