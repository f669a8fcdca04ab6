/*
 * Keeps an in-memory map of audio cache entries, keyed by source URI, for one selected cache file,
 * and hands the slow work to other services through intents: FileDownloader fetches files,
 * AudioCacheLoader reads cache files, AudioCacheSaver writes them, and AudioCacheUpdater records
 * downloads in a cache file that is not current. Four inner receivers, registered in onCreate,
 * turn those services' local broadcasts into state changes on currentCache and into this service's
 * own local broadcasts. The fields current_file, saving_file, loading_file and queued_file track
 * which file is selected, being saved, being loaded, or waiting to load. activeDownloads and
 * pendingDownloads decide when to leave the foreground state. lastChangeTime and lastSaveTime
 * decide whether a save is due. A static registry maps file names to maps, so a map selected
 * earlier is reused instead of being reloaded.
 */
package com.gallelor.acv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalBroadcastManager delivers to its receivers on the main thread, so the receivers and the
 * public methods below read and write these instance fields from that one thread.
 */
public class AudioCacheService extends Service implements CacheEventListener {

	/**
	 * Also used as the SharedPreferences file name for the not-found flags written by markNotFound
	 * and read by isMarkedNotFound.
	 */
	public static final String TAG = "AudioCacheService";

	// Number of entries held by each in-memory cache map.
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Used both to create the channel in onCreate and to build the notification in
	 * getNotificationBuilder; on API 26+ the two must match or the notification has no channel.
	 */
	static final String AUDIO_CACHE_DOWNLOAD_CHANNEL_ID = "audio_cache";

	/**
	 * Prefixed to a cache file name to form a boolean preference key, e.g. "notfound_" +
	 * "old.cache" gives "notfound_old.cache".
	 */
	private final static String PREFERENCE_NOTFOUND = "notfound_";

	// actions handled by onStartCommand
	private static final String			ACTION_START = "com.gallelor.acv.AudioCache.action.START";
	private static final String			ACTION_SAVE_CACHE = "com.gallelor.acv.AudioCache.action.SAVE_CACHE";
	/**
	 * Public so other components can ask for a load through onStartCommand; an empty file name
	 * there falls back to current_file.
	 */
	public static final String 			LOAD_CACHE_ACTION = "com.gallelor.acv.AudioCache.action.LOAD_CACHE";
	private static final String			ACTION_SET_ITEM = "com.gallelor.acv.AudioCache.action.SET_ITEM";
	private static final String			ACTION_DOWNLOAD = "com.gallelor.acv.AudioCache.action.DOWNLOAD";
	private static final String			ACTION_DELETE = "com.gallelor.acv.AudioCache.action.DELETE";

	// intent extras
	public static final String 			FILENAME_ARG = "com.gallelor.acv.extra.FILENAME";
	/**
	 * Set by requestMerge on the loader intent and read back from the loader's broadcasts, where
	 * it separates a merge-and-delete load from a normal one.
	 */
	public static final String 			MERGE_AND_DELETE_ARG = "com.gallelor.acv.extra.MERGE_AND_DELETE";
	/**
	 * Carries the entry key in STATUS_CHANGE and ERROR broadcasts; broadcastError sends it as "".
	 */
	public static final String 			FILE_EXTRA = "com.gallelor.acv.extra.FILE";
	/**
	 * The source URI is also the key of the entry in the cache map.
	 */
	static final String			FROM_URI_ARG = "com.gallelor.acv.extra.FROM_URI";
	static final String			TO_PATH_ARG = "com.gallelor.acv.extra.TO_PATH";
	/**
	 * Tags a download or update with the cache file it belongs to, so FileDownloaderReceiver can
	 * tell whether a result is for current_file.
	 */
	static final String			AUDIO_CACHE_FILENAME_ARG = "com.gallelor.acv.extra.AUDIO_CACHE_FILENAME";
	static final String 		ERROR_MESSAGE_ARG = "com.gallelor.acv.extra.ERROR_MESSAGE";
	static final String			ACCEPT_HEADER_ARG = "com.gallelor.acv.extra.ACCEPT_HEADER";
	private static final String			AUTOPLAY_ARG = "com.gallelor.acv.extra.AUTOPLAY";
	private static final String			AUTOPLAY_INTENT_ARG = "com.gallelor.acv.extra.AUTOPLAY_INTENT";
	/**
	 * Stamped with the send time on download and cancel intents so results can be ordered.
	 */
	private static final String			TIMESTAMP_ARG = "com.gallelor.acv.extra.TIMESTAMP";
	/**
	 * Read by onStartCommand for ACTION_DOWNLOAD and passed to download as overwrite_arg.
	 */
	private static final String			OVERWRITE_ARG = "com.gallelor.acv.extra.OVERWRITE";
	private static final String			ONLY_IF_CHANGED_ARG = "com.gallelor.acv.extra.ONLY_IF_CHANGED";
	private static final String			STATUS_ARG = "com.gallelor.acv.extra.STATUS";
	static final String			KEY_ARG = "com.gallelor.acv.extra.KEY";
	static final String			PATH_ARG = "com.gallelor.acv.extra.PATH";
	/**
	 * PROGRESS_BYTES_ARG and TOTAL_BYTES_ARG are read as longs and narrowed to int for the
	 * notification progress bar.
	 */
	static final String			PROGRESS_BYTES_ARG = "com.gallelor.acv.extra.PROGRESS_BYTES";
	static final String			TOTAL_BYTES_ARG = "com.gallelor.acv.extra.TOTAL_BYTES";
	/**
	 * List of MIME types the downloader is asked to refuse; download sends only "text/html".
	 */
	static final String			UNACCEPTABLE_MIME_TYPES_ARG = "com.gallelor.acv.extra.UNACCEPTABLE_MIME_TYPES";

	// broadcasts sent by this service
	public static final String STATUS_CHANGE_BROADCAST_RESULTS = "com.gallelor.acv.AudioCache.broadcast.STATUS_CHANGE";
	public static final String 			DOWNLOADING_BROADCAST_RESULTS = "com.gallelor.acv.AudioCache.broadcast.DOWNLOADING";
	public static final String 			DOWNLOADED_BROADCAST_RESULTS = "com.gallelor.acv.AudioCache.broadcast.DOWNLOADED";
	private static final String			ALREADY_IN_CACHE_BROADCAST_RESULTS = "com.gallelor.acv.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String			DELETED_BROADCAST_RESULTS = "com.gallelor.acv.AudioCache.broadcast.DELETED";
	private static final String 		ERROR_BROADCAST_RESULTS = "com.gallelor.acv.AudioCache.broadcast.ERROR";
	public static final String          LOADED_BROADCAST_RESULTS = "com.gallelor.acv.AudioCache.broadcast.LOADED";
	public static final String 			CANCELLED_BROADCAST_RESULTS = "com.gallelor.acv.AudioCache.broadcast.CANCELLED";
	private static final String			SAVED_BROADCAST_RESULTS = "com.gallelor.acv.AudioCache.broadcast.SAVED";

	/**
	 * Static, so it outlives a single service instance and survives onDestroy. It is created
	 * lazily by registerCache. A ConcurrentHashMap takes no null values, which is why
	 * registerCache turns a null cache into a remove.
	 */
	private static Map<String, AudioCacheMap> cache_registry;

	/**
	 * Set in onCreate. Every broadcast method and receiver registration goes through it, so none
	 * of them may run before onCreate.
	 */
	LocalBroadcastManager	localBroadcast;

	/**
	 * Optional extra listener that gets each status change after the local STATUS_CHANGE
	 * broadcast; when it is null, that step is skipped.
	 */
	private StatusListener listener;

	/**
	 * Name of the file whose save is under way, "" when none. saveCache uses it to refuse a second
	 * save of the same file, and the saver receiver matches broadcasts against it.
	 */
	private String saving_file;
	/**
	 * Name of the file whose load is under way, "" when none. startLoad refuses to start the same
	 * file twice while this is set, and the loader receiver clears it on LOADED, CANCELLED or a
	 * non-merge error.
	 */
	private String loading_file;
	/**
	 * "" until selectFile first picks a file. Saves and loads with no file name fall back to it.
	 */
	private String current_file = "";
	/**
	 * A non-empty value is loaded once the running save reports SAVED, CANCELLED or ERROR.
	 * startLoad clears it when it starts that same file.
	 */
	private String queued_file = "";

	private FileDownloaderReceiver 	downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised by each showForegroundNotification call and lowered by downloadFinished; when it
	 * reaches zero, the service leaves the foreground state.
	 */
	private int activeDownloads;

	/**
	 * Stamped by every status change and after each load or merge. The cache counts as changed
	 * while this is later than lastSaveTime.
	 */
	private long lastChangeTime; // last time the cache changed
	private long lastSaveTime; // last time the cache was saved
	/**
	 * Copied into lastSaveTime on SAVED. Example: a save starts at t=100 and an entry changes at
	 * t=150 before SAVED arrives; lastSaveTime becomes 100, 150 > 100, so the change is still
	 * written by the next saveIfChanged.
	 */
	private long saveStartTime; // when the save under way was started

	/**
	 * URIs handed to the downloader whose result has not yet been handled. The set is replaced by
	 * null when it empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Attached to every map this service creates or adopts; it turns the map's report of a delete
	 * into a DELETED broadcast on success or an error broadcast with the path on failure.
	 */
	private AudioCacheMap.DeleteListener mapListener
		    = new AudioCacheMap.DeleteListener() {

		@Override
		public final void onDelete(String key, String path, boolean success) {
				if (success) {
					broadcastDeleted(key, path);
				} else {
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
		}
	};

	// currentCache holds the entries of the currently selected cache file.
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

	/**
	 * Each state change stamps lastChangeTime, which makes hasUnsavedChanges true. It then
	 * broadcasts STATUS_CHANGE with the key and the state's name() and forwards the change to
	 * listener. Receivers must turn the name back into a CacheState with valueOf.
	 */
	private StatusListener statusListener = new StatusListener() {

		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			Intent statusIntent = new Intent();
			statusIntent.setAction(STATUS_CHANGE_BROADCAST_RESULTS);
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra(STATUS_ARG, state.name());
			statusIntent.putExtra(FILE_EXTRA, key);
			AudioCacheService.this.localBroadcast.sendBroadcast(statusIntent);

			if (AudioCacheService.this.listener != null) {
				AudioCacheService.this.listener.onStatusChanged(key, state);
			}
		}
	};

	public AudioCacheService() {
		super();
	}

	/**
	 * Lets classes in the package build maps the same size as this service's maps.
	 */
	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	@Override
	public void onCreate() {
		// localBroadcast must be set before the receivers below are registered with it.
		super.onCreate();

		// local broadcast manager for local broadcasts within this app.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		// The connection checks and the cache maps, which take no Context, answer from this app.
		ConnectionChecker.context = getApplicationContext();
		// A static field, so every AudioCacheMap in the process shares one directory, <files
		// dir>/audio_cache. It is set again each time an instance is created.
		AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

		notificationManager =
		        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The NotificationChannel class only exists on API 26+.
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			// LOW importance shows the notification without a sound.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_DOWNLOAD_CHANNEL_ID, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// statusListener is declared after currentCache, so the field initializer could not pass
		// it. It is attached here, and a new map is made first if the field holds null or
		// NULL_CACHE.
		if (this.currentCache == null || this.currentCache == AudioCacheMap.NULL_CACHE) {
			this.currentCache = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, mapListener);
		}
		this.currentCache.statusListener = statusListener;

		if (this.downloaderReceiver == null) {
			// These action strings must match the ones FileDownloader broadcasts. An intent with
			// categories matches only if the filter lists each of them, so DEFAULT is added for
			// broadcasts that carry it.
			IntentFilter downloader_filter = new IntentFilter("com.gallelor.acv.FileDownloader.broadcast.DOWNLOADED");
			downloader_filter.addAction("com.gallelor.acv.FileDownloader.broadcast.DOWNLOADING");
			downloader_filter.addAction("com.gallelor.acv.FileDownloader.broadcast.PROGRESS");
			downloader_filter.addAction("com.gallelor.acv.FileDownloader.broadcast.CANCELLED");
			downloader_filter.addAction("com.gallelor.acv.FileDownloader.broadcast.ERROR");

			downloader_filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				localBroadcast.registerReceiver(this.downloaderReceiver, downloader_filter);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter saver_filter = new IntentFilter("com.gallelor.acv.AudioCacheSaver.broadcast.SAVED");
			saver_filter.addAction("com.gallelor.acv.AudioCacheSaver.broadcast.CANCELLED");
			saver_filter.addAction("com.gallelor.acv.AudioCacheSaver.broadcast.ERROR");

			saver_filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				localBroadcast.registerReceiver(this.saverReceiver, saver_filter);
				// Gives saving_file its "no save running" value.
				this.saving_file = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter loader_filter = new IntentFilter("com.gallelor.acv.AudioCacheLoader.broadcast.LOADED");
			loader_filter.addAction("com.gallelor.acv.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loader_filter.addAction("com.gallelor.acv.AudioCacheLoader.broadcast.CANCELLED");
			loader_filter.addAction("com.gallelor.acv.AudioCacheLoader.broadcast.ERROR");

			loader_filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				localBroadcast.registerReceiver(this.loaderReceiver, loader_filter);
				// Gives loading_file its "no load running" value, so startLoad compares against ""
				// rather than null.
				this.loading_file = "";
			}
		}

		if (this.updaterReceiver == null) {
			// Listens for the results of the updater intents sent by startCacheUpdate.
			IntentFilter updater_filter = new IntentFilter("com.gallelor.acv.AudioCacheUpdater.broadcast.SAVED");
			updater_filter.addAction("com.gallelor.acv.AudioCacheUpdater.broadcast.CANCELLED");
			updater_filter.addAction("com.gallelor.acv.AudioCacheUpdater.broadcast.ERROR");

			updater_filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				localBroadcast.registerReceiver(this.updaterReceiver, updater_filter);
			}
		}

	}

	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			localBroadcast.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving_file = "";
		}
		if (this.loaderReceiver != null) {
			localBroadcast.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading_file = "";
		}
		if (this.updaterReceiver != null) {
			localBroadcast.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// The request only goes out when something changed since the last save and current_file is
		// non-empty.
		this.saveIfChanged();

		// Maps stay in the static registry after this instance is gone, so their listeners are
		// detached to stop them calling into a destroyed service.
		if (this.currentCache != null) {
			this.currentCache.statusListener = null;
			this.currentCache.deleteListener = null;
		}
		// So are those of the maps of files selected earlier, which the registry holds too.
		if (cache_registry != null) {
			for (AudioCacheMap map : cache_registry.values()) {
				// Only maps whose listener belongs to this instance are touched; maps adopted by
				// another live instance keep their listeners.
				if (map.statusListener == this.statusListener) {
					map.statusListener = null;
					map.deleteListener = null;
				}
			}
		}
		this.currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

    /**
     * Each call adds one to the count but posts under the same notification id, so there is one
     * notification however many downloads run; startForeground with that id replaces it.
     */
    private void showForegroundNotification(Notification notification) {

		this.activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);

	}

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so every
     * build carries the last values set; download resets the text to "" before each start.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
    	if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_DOWNLOAD_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					;
    	}

    	return this.notificationBuilder;
    }

	// registerCache maps a cache file name to its in-memory cache; a null cache removes the mapping.
	public static void registerCache(String filename, AudioCacheMap cache) {

		// A null or empty name is ignored for both put and remove.
		if (filename != null && filename.length() > 0) {
			if (cache_registry == null) {
				cache_registry = new ConcurrentHashMap<>();
			}

			// A non-null cache replaces any map already under the name; a null cache drops the
			// name.
			if (cache_registry != null) {
				if (cache != null) {
					cache_registry.put(filename, cache);
				} else {
					cache_registry.remove(filename);
				}
			}
		}

    }

	// getCache returns the in-memory cache registered for the file name.
	// The result may be null.
	public static AudioCacheMap getCache(String filename) {
		// Stays null for an empty name, for no registry yet, or for a name never registered.
		AudioCacheMap the_audio_cache = null;

		if (filename != null && filename.length() > 0) {
			if (cache_registry != null) {
				the_audio_cache = cache_registry.get(filename);
			}
		}

		return the_audio_cache;
	}

	/**
	 * Records a permanent flag for the file. apply() writes in the background, but later reads
	 * through the same SharedPreferences see the value at once.
	 */
	private static void markNotFound(Context context, String filename) {

		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences(AudioCacheService.TAG, Context.MODE_PRIVATE);

			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putBoolean(AudioCacheService.PREFERENCE_NOTFOUND + filename, true);
					editor.apply();
				}
			}

		}

	}

	/**
	 * False for an empty name or a name never marked. requestMerge uses it to skip files already
	 * merged or missing.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		boolean not_found = false;

		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences(AudioCacheService.TAG, Context.MODE_PRIVATE);

			if (settings != null) {
				not_found = settings.getBoolean(AudioCacheService.PREFERENCE_NOTFOUND + filename, false);
			}
		}

		return not_found;
	}

  /**
   * Saves only when a change is later than the last completed save; saveToCache does nothing while
   * current_file is empty.
   */
  private void saveIfChanged()
	{
  	if (this.hasUnsavedChanges()) {

  		this.saveToCache(this.current_file);
  	}
	}

    /**
     * Registering under the current name lets a later switch back find this same map through
     * getCache instead of reloading the file.
     */
    private void persistCurrent()
	    {
	    	// keep the current cache registered under its file name.
	    	registerCache(this.current_file, this.currentCache);

	    	// save the current instance of the cache to disk for the next load.
	    	this.saveToCache(this.current_file);
	    }

	    /* selectFile makes the named cache file the current one.
	    */
	    public final void selectFile(String filename) {

	    	// filename must not be null. Example: current "" and select "a" merges the present
	    	// entries into "a"'s map; current "a" and select "a" does nothing; current "a" and
	    	// select "b" saves "a", then switches to "b" without merging.
	    	if (filename.length() > 0)
	    	{
	    		boolean allow_replace = true;

	    		if (this.currentCache != null)
	    		{
	    			if (filename.equals(this.current_file)) {
	    				// it's already selected, so don't load the cache again.
	    				allow_replace = false;
	    			} else if (this.current_file == null || this.current_file.length() <= 0) {
	    				// nothing has been selected yet, so merge the current entries into it.
	    				allow_replace = false;
	    				switchCache(filename, true);
	    			} else {
	    				// When currentCache is null, this step is skipped and allow_replace stays
	    				// true, so the switch happens without saving.
	    				this.persistCurrent();
	    			}
	    		}

	    		if (allow_replace) switchCache(filename, false);

	    	}

	    }

	    /**
	     * This and the setters below write to currentCache and do nothing once onDestroy has set
	     * it to null.
	     */
	    public final void setItemPosition(String key, int position)
	    {
	    	if (this.currentCache != null) {
	    		this.currentCache.setPosition(key, position);
	    	}
	    }

	    public final void setItemPositionAndState(String key, int position, CacheItem.CacheState state)
	    {
	    	if (this.currentCache != null) {
	    		this.currentCache.setPositionAndState(key, position, state);
	    	}
	    }

	    public final void setItemState(String key, CacheItem.CacheState state)
	    {
	    	if (this.currentCache != null) {
	    		this.currentCache.setState(key, state);
	    	}
	    }

	    public final void setItemCached(String key, boolean cached)
	    {
	    	if (this.currentCache != null) {
	    		this.currentCache.setCached(key, cached);
	    	}
	    }

	/**
	 * A small ArraySet is made on first use; adding a URI already present leaves one copy.
	 */
	private void addPendingDownload(String key)
	{
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<String>();
		}

		this.pendingDownloads.add(key);
	}

	/**
	 * False for a null key or when nothing is pending.
	 */
	final boolean isPendingDownload(String key)
	{
		return (this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key));
	}

	private void removePendingDownload(String key)
	{
		if (this.pendingDownloads != null) {
			this.pendingDownloads.remove(key);
			if (this.pendingDownloads.isEmpty()) {
				this.pendingDownloads = null;
			}
		}
	}

	// downloadFinished leaves the foreground state and saves the cache when no downloads remain.
	private void downloadFinished()
	{
		// Decrements, then clamps: a result for a download the count never covered, e.g. count 0
		// going to -1, is reset to 0 and still runs the save and stopForeground.
		// stopForeground(true) also removes the notification.
		this.activeDownloads--;
		if (this.activeDownloads <= 0) {
			this.activeDownloads = 0;
			this.saveIfChanged();
			stopForeground(true);
		}
	}

	// startCacheUpdate stores a finished download in a cache file that is not the current one.
	private void startCacheUpdate(String cache_filename, String key, String path, Intent source_intent) {
		// Any null or empty argument skips the update.
		if (cache_filename != null && !cache_filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent update_intent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null,
					getApplicationContext(), AudioCacheUpdater.class);
			// All extras of the downloader's broadcast are copied first, so AUTOPLAY_ARG and
			// AUTOPLAY_INTENT_ARG reach the updater and return in its SAVED broadcast. The three
			// puts after it overwrite copied values with the same keys.
			if (source_intent != null) {
				update_intent.putExtras(source_intent.getExtras());
			}
			update_intent.putExtra(AUDIO_CACHE_FILENAME_ARG, cache_filename);
			update_intent.putExtra(KEY_ARG, key);
			update_intent.putExtra(PATH_ARG, path);
			// On API 26+ a service started this way must call startForeground soon after it
			// starts.
			ContextCompat.startForegroundService(this, update_intent);
		}
	}

	/* download downloads the file to the cache unless it is already there.
	 * If overwrite_arg is set, an existing cached file is downloaded again.
	 */
	public final boolean download(String from_uri, boolean overwrite_arg, boolean autoplay, PendingIntent autoplay_intent)
	{
		// True when the URI is already pending, already cached with its file on disk, or a
		// download was started. False for an empty URI, no map, or no connection.
		boolean initiated = false;

		// Checked before the map, so a second request for a URI in flight starts no second
		// download.
		if (isPendingDownload(from_uri)) {
			// This item is already queued to be downloaded.
	        initiated = true;
		} else {
			AudioCacheMap the_cache = this.currentCache;

			if (the_cache != null && from_uri != null && from_uri.length() > 0) {
				String to_path = null;

				// A cached flag alone is not enough: when the recorded file is missing, to_path is
				// reset and the code below downloads it again.
				if (!overwrite_arg && the_cache.isFileCached(from_uri)) {
					to_path = the_cache.getFilePath(from_uri);
					File dest_file = new File(to_path);

					if (!dest_file.exists()) {
						// if the file doesn't exist, then it must be downloaded.
						to_path = null;
					} else {
						// Resetting the state to NONE clears any earlier QUEUED, CANCELLED or
						// ERROR for the entry.
						the_cache.setState(from_uri, CacheItem.CacheState.NONE);
						this.broadcastAlreadyCached(from_uri, to_path);
			            initiated = true;
					}
				}

				// Offline and not cached leaves initiated false, with nothing queued and no
				// foreground change.
				if (to_path == null && ConnectionChecker.isConnected())
		    	{
					// Every download started raises activeDownloads and enters the foreground
					// state. downloadFinished lowers the count again.
					showForegroundNotification(getNotificationBuilder().setContentText("").build());

					the_cache.setState(from_uri, CacheItem.CacheState.QUEUED);

					// Creates the cache directory if it is missing; the boolean result is not
					// used.
					new File(the_cache.getCacheDirectory()).mkdirs();

					// Where to save the file.  This path is derived from the cache.
					to_path = the_cache.createFilePath(from_uri);
					// The path is stored in the map first, so the extra below reads it back from
					// the map.
					the_cache.setFilePath(from_uri, to_path);

		            Intent download_intent = new Intent(this, FileDownloader.class);

	            	download_intent.putExtra(FROM_URI_ARG, from_uri);
		            download_intent.putExtra(TO_PATH_ARG, the_cache.getFilePath(from_uri));
		            download_intent.putExtra(ACCEPT_HEADER_ARG, "audio/*");
		            download_intent.putExtra(AUTOPLAY_ARG, autoplay);
		            // Tags the download with the file selected now, so results arriving after a
		            // switch can still be matched to their file.
		            download_intent.putExtra(AUDIO_CACHE_FILENAME_ARG, this.current_file);

		            // Used to order broadcast results.
		            download_intent.putExtra(TIMESTAMP_ARG, System.currentTimeMillis());

		            if (autoplay_intent != null) {
		            	download_intent.putExtra(AUTOPLAY_INTENT_ARG, autoplay_intent);
		            }

		            download_intent.putExtra(OVERWRITE_ARG, false);

		            ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
		        	unacceptable_mime_types.add("text/html");

		            download_intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_ARG, unacceptable_mime_types);

		            startService(download_intent);

			        // Added after startService, and added again on DOWNLOADING; the set keeps one
			        // copy.
			        this.addPendingDownload(from_uri);

			        initiated = true;
		    	}

			}

		}

		return initiated;

	}

	public final String getCacheDirectory() {
		String the_dir;

		// Returns "" once onDestroy has cleared currentCache.
		if (this.currentCache != null) the_dir = this.currentCache.getCacheDirectory(); else the_dir = "";

		return the_dir;
	}

	/* enqueueDownload starts a download for the uri without overwriting or autoplay.
	 */
	public final boolean enqueueDownload(String uri) {
		return this.download(uri, false, false, null);
	}

	/**
	 * The cancel is sent only when the entry is QUEUED or DOWNLOADING; the result comes back as
	 * the downloader's CANCELLED broadcast handled in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri)
	{
		boolean do_cancel = false;

		if (this.currentCache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState status = this.currentCache.getState(uri);

			do_cancel = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
		}

		if (do_cancel) {
			Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra(FROM_URI_ARG, uri);

			cancelIntent.putExtra(TIMESTAMP_ARG, System.currentTimeMillis());
			cancelIntent.putExtra(AUDIO_CACHE_FILENAME_ARG, this.current_file);

			startService(cancelIntent);
		}

	}

	/**
	 * Returns true as soon as the entry is flagged cached and the device is connected, even when
	 * the stored path is empty and nothing is deleted. It returns false when offline, for an empty
	 * URI, or when the entry is not cached.
	 */
	public final boolean deleteCached(final String from_uri)
	{
		boolean is_deleting = false;

		if (this.currentCache != null && from_uri != null && from_uri.length() > 0) {
			if (ConnectionChecker.isConnected())
	    	{
		    	if (this.currentCache.isFileCached(from_uri)) {
		            is_deleting = true;

					final String path = this.currentCache.getFilePath(from_uri);

					if (path != null && path.length() > 0) {
						File dest_file = new File(path);
						// The map of this entry, even if the service has gone or another file is
						// selected by the time the delete ends.
						final AudioCacheMap deleted_from = this.currentCache;

						if (dest_file.exists()) {
							// Deleting runs in the background. The entry is marked uncached and
							// NONE only after the file has really been removed.
							FileDeleteTask delete_task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onComplete(boolean result) {
									if (result) {
										deleted_from.setCached(from_uri, false);

										deleted_from.setState(from_uri, CacheItem.CacheState.NONE);

										AudioCacheService.this.broadcastDeleted(from_uri, path);
									} else {
				            			AudioCacheService.this.broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
									}

								}
							});

							delete_task.execute(path);
				        } else {
				        	// The file is missing from the disk, so it only needs to be cleared from the cache.
				        	this.currentCache.setCached(from_uri, false);

							this.currentCache.setState(from_uri, CacheItem.CacheState.NONE);
				        }
					}

		    	}
	    	}
		}

        return is_deleting;

	}

	/* requestMerge asks the loader to merge the named cache file into the current cache and delete it.
	 */
	public final void requestMerge(String filename) {
		// filename must not be null. An empty name, a name flagged not found, or the current file
		// is skipped; the result comes back to AudioCacheLoaderReceiver with MERGE_AND_DELETE_ARG
		// set.
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(this.current_file)) {
			Intent merge_intent = new Intent(this, AudioCacheLoader.class);
			merge_intent.putExtra(FILENAME_ARG, filename);
			merge_intent.putExtra(MERGE_AND_DELETE_ARG, true);
			startService(merge_intent);
		}
	}

	/**
	 * Both times start at 0, so a fresh instance has nothing unsaved until the first status change
	 * or load.
	 */
	private boolean hasUnsavedChanges() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	public final boolean hasItem(String key) {
		return this.currentCache != null ? this.currentCache.contains(key) : false;
	}

	public final CacheItem getItem(String key) {
		// With no map, an empty CacheItem is returned rather than null.
		return this.currentCache != null ? this.currentCache.getItem(key) : CacheItem.empty();
	}

	public final boolean isFileCached(String key) {
		return this.currentCache != null ? this.currentCache.isFileCached(key) : false;
	}

	public final String getFilePath(String key) {
		return this.currentCache != null ? this.currentCache.getFilePath(key) : "";
	}

	public final String getTempPath(String key) {
		return this.currentCache != null ? this.currentCache.getTempPath(key) : "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this instance.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// after all have unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent is used without a null check. START_NOT_STICKY, returned below, keeps the
		// system from restarting the service with a null intent.
		final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
        	String save_filename = intent.getStringExtra(FILENAME_ARG);
        	// An empty name with an empty current_file stays empty, and saveToCache then does
        	// nothing.
        	if ((save_filename == null || save_filename.length() == 0)  &&
        			(current_file != null && current_file.length() > 0))
        	{
        		// use the current file if none was specified.
        		save_filename = current_file;
        	}
			// Defaults to false, so a plain SAVE_CACHE always saves; with the flag set, it saves
			// only when hasUnsavedChanges is true.
			boolean only_if_changed = intent.getBooleanExtra(ONLY_IF_CHANGED_ARG, false);

        	if (!only_if_changed || hasUnsavedChanges()) {
            	saveToCache(save_filename);
            }
        } else if (action.equals(LOAD_CACHE_ACTION)) {
        	String load_filename = intent.getStringExtra(FILENAME_ARG);
        	if ((load_filename == null || load_filename.length() == 0)  &&
        			(current_file != null && current_file.length() > 0))
        	{
        		// use the current file if none was specified.
        		load_filename = current_file;
        	}
        	// startLoad ignores an empty name and a file already loading.
        	this.startLoad(load_filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            this.download(intent.getStringExtra(FROM_URI_ARG),
            			intent.getBooleanExtra(OVERWRITE_ARG, false),
            			intent.getBooleanExtra(AUTOPLAY_ARG, false),
            			intent.getParcelableExtra(AUTOPLAY_INTENT_ARG));
        } else if (action.equals(ACTION_DELETE)) {
    		this.deleteCached(intent.getStringExtra(FROM_URI_ARG));
        }

		return Service.START_NOT_STICKY;
	}

	/* startLoad asks the loader service to read the named cache file.
	 */
	final void startLoad(String filename) {
		// loading_file is set before the loader starts, so a repeat request for the same file is
		// dropped until a loader broadcast resets it.
		if (filename != null && filename.length() > 0 && !filename.equals(this.loading_file)) {
			Intent load_intent = new Intent(this, AudioCacheLoader.class);
			load_intent.putExtra(FILENAME_ARG, filename);
			this.loading_file = filename;
			startService(load_intent);
			// A load that was waiting for a save and has now started no longer needs to run after
			// that save.
			if (filename.equals(this.queued_file)) {
				this.queued_file = "";
			}
		}
	}

    /**
     * If no cache is registered for the file, a new map is registered and a load is started. If
     * one is registered, it gets this service's listeners. Either takes the previous entries only
     * when merge_previous is true and it is a different map.
     */
    private void switchCache(String filename, boolean merge_previous) {
		// Looked up before anything changes, so the registry decides between the two branches
		// below.
		AudioCacheMap cache = getCache(filename);

    	if (cache == null) {
    		AudioCacheMap previous = this.currentCache;

    		this.currentCache = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, mapListener);
    		this.currentCache.statusListener = this.statusListener;
    		if (merge_previous && previous != null) {
    			// keep the entries of the previous cache.
    			this.currentCache.mergeFrom(previous);
    		}

    		// Registered before the load starts, so a later switchCache or getCache for the same
    		// name finds this map instead of making another.
    		registerCache(filename, this.currentCache);

    		this.startLoad(filename);
		} else {
			// An adopted map may still carry listeners from an instance that was destroyed; they
			// are replaced with this instance's listeners.
			cache.deleteListener = this.mapListener;
			cache.statusListener = this.statusListener;

    		if (merge_previous && this.currentCache != null && cache != this.currentCache) {
    			// keep the entries of the previous cache.
    			cache.mergeFrom(this.currentCache);
			}

    		this.currentCache = cache;
		}

    	// Set last in both branches, after currentCache already points at the file's map.
    	this.current_file = filename;
	}

	/**
	 * Each result is handled when it belongs to current_file or when the current map already has
	 * the URI. Example: a download started under "a" finishes after "b" is selected; it is handled
	 * here only if "b"'s map contains the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
			super();
		}

		@Override
  	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String intent_filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_ARG);
			boolean isCurrentPage = intent_filename != null && intent_filename.equals(AudioCacheService.this.current_file);

			if ("com.gallelor.acv.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra(FROM_URI_ARG);
				if (from_uri != null && from_uri.length() > 0) {
					if (isCurrentPage || AudioCacheService.this.currentCache.contains(from_uri)) {
					    String to_path = intent.getStringExtra(TO_PATH_ARG);

			    		// Moving to DOWNLOADING fires statusListener through the map and so stamps
			    		// lastChangeTime.
			    		AudioCacheService.this.currentCache.setState(from_uri, CacheItem.CacheState.DOWNLOADING);

			    		AudioCacheService.this.addPendingDownload(from_uri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(AudioCacheService.DOWNLOADING_BROADCAST_RESULTS);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(FROM_URI_ARG, from_uri);
						downloadingIntent.putExtra(TO_PATH_ARG, to_path);

			            AudioCacheService.this.localBroadcast.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("com.gallelor.acv.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from_uri = intent.getStringExtra(FROM_URI_ARG);
				if (from_uri != null && from_uri.length() > 0) {
					if (isCurrentPage || AudioCacheService.this.currentCache.contains(from_uri)) {
		            	String to_path = intent.getStringExtra(TO_PATH_ARG);

		            	// The entry is flagged cached before its state becomes DOWNLOADED, so
		            	// status listeners see a cached entry.
		            	AudioCacheService.this.currentCache.setCached(from_uri, true);

		            	AudioCacheService.this.currentCache.setState(from_uri, CacheItem.CacheState.DOWNLOADED);

				        if (intent.getBooleanExtra(AUTOPLAY_ARG, false)) {
                        	PendingIntent autoplay_intent = intent.getParcelableExtra(AUTOPLAY_INTENT_ARG);
                        	if (autoplay_intent != null) {
                        		try {
                        			// A cancelled PendingIntent only skips the autoplay; the
                        			// download result is still recorded.
                        			autoplay_intent.send();
								} catch (PendingIntent.CanceledException canceled_exception) {
								}
                        	}
				        }

	            		// Computed before removePendingDownload, because after the removal
	            		// isPendingDownload is always false.
	            		boolean decrease_downloads = isCurrentPage || isPendingDownload(from_uri);

			            AudioCacheService.this.removePendingDownload(from_uri);

			            AudioCacheService.this.broadcastDownloaded(from_uri, to_path);

			            if (decrease_downloads) {
			            	AudioCacheService.this.downloadFinished();
			            }
					}

					// Runs whether or not the branch above ran. Example: "a" is downloading, "b"
					// is current and lacks the URI; the branch above is skipped and the URI stays
					// pending. The updater then records it in "a", and its SAVED broadcast finds
					// the URI pending, broadcasts DOWNLOADED and calls downloadFinished.
					if (!isCurrentPage) {
						// the download belongs to another cache file, so store it there.
						String to_path = intent.getStringExtra(TO_PATH_ARG);
						AudioCacheService.this.startCacheUpdate(intent_filename, from_uri, to_path, intent);
					}
				}
				return;
			}

			// update the progress in the notification.
			if ("com.gallelor.acv.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra(FROM_URI_ARG);

				if (from_uri != null && from_uri.length() > 0) {
					if (isCurrentPage || AudioCacheService.this.currentCache.contains(from_uri)) {
						// Missing extras read as 0, and setProgress(0, 0, false) removes the
						// progress bar.
						long total_bytes_read = intent.getLongExtra(PROGRESS_BYTES_ARG, 0);
						long total_size = intent.getLongExtra(TOTAL_BYTES_ARG, 0);

						// show only the file name of the destination path.
						String status_text = intent.getStringExtra(TO_PATH_ARG);
						if (status_text == null) status_text = "";
						else {
							// Example: "/data/files/audio_cache/song.mp3" gives "song.mp3". A
							// backslash is tried only when there is no forward slash, and a path
							// with neither is shown whole.
							int slash_index = status_text.lastIndexOf('/');
							if (slash_index < 0) {
								slash_index = status_text.lastIndexOf('\\');
							}
							if (slash_index >= 0) {
								slash_index++;
								status_text = status_text.substring(slash_index);
							}

						}

						// setProgress takes ints, so the long byte counts are narrowed here.
						Notification notification = getNotificationBuilder()
		 						.setContentText(status_text)
								.setProgress((int) total_size, (int) total_bytes_read, false)
								.build();
			            // Posted under the same id as the foreground notification, so it updates
			            // that notification instead of adding one.
			            notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			if ("com.gallelor.acv.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra(FROM_URI_ARG);
				if (from_uri != null && from_uri.length() > 0) {
					if (isCurrentPage || AudioCacheService.this.currentCache.contains(from_uri)) {
						// CANCELLED is recorded for the entry even when the download count is left
						// alone.
						AudioCacheService.this.currentCache.setState(from_uri, CacheItem.CacheState.CANCELLED);

						// The count is lowered only for downloads of the current file or ones
						// still pending, so a result the count never covered does not lower it.
						if (isCurrentPage || isPendingDownload(from_uri)) {
							AudioCacheService.this.removePendingDownload(from_uri);
							AudioCacheService.this.downloadFinished();
						}
					}
				}
				return;
			}

			if ("com.gallelor.acv.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra(FROM_URI_ARG);
				if (from_uri != null && from_uri.length() > 0) {
					if (isCurrentPage || AudioCacheService.this.currentCache.contains(from_uri)) {
						AudioCacheService.this.currentCache.setState(from_uri, CacheItem.CacheState.ERROR);

						String download_error = intent.getStringExtra(ERROR_MESSAGE_ARG);

						// The downloader's message is passed on when present; otherwise a generic
						// error with an empty FILE_EXTRA is sent.
						if (download_error != null && download_error.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(ERROR_BROADCAST_RESULTS);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(ERROR_MESSAGE_ARG, download_error);
							errorIntent.putExtra(FILE_EXTRA, from_uri);
							AudioCacheService.this.localBroadcast.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}

						if (isCurrentPage || isPendingDownload(from_uri)) {
							AudioCacheService.this.removePendingDownload(from_uri);
							AudioCacheService.this.downloadFinished();
						}
					}
				}
			}

		}

	}

	/**
	 * LOADED takes one of two paths, a merge-and-delete load or a normal load; the other three
	 * actions only report failures for the file being loaded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public 	AudioCacheLoaderReceiver() {
			super();
		}

		@Override
  	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.gallelor.acv.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	String loaded_filename = intent.getStringExtra(FILENAME_ARG);

            	boolean merged = false;

            	if (loaded_filename != null && loaded_filename.length() > 0) {

            		if (intent.getBooleanExtra(MERGE_AND_DELETE_ARG, false)) {
                        // Example: current "a", requestMerge("old"). "old"'s registered map takes
                        // this service's listeners and "a"'s entries, and becomes currentCache
                        // under "a". The file "old" is deleted, flagged not found, and dropped
                        // from the registry. current_file stays "a".
                        if (!loaded_filename.equals(current_file)) {

            		    	AudioCacheMap merge_cache = getCache(loaded_filename);

            				// With no registered map for the loaded name, nothing is merged and no
            				// LOADED broadcast is sent.
            				if (merge_cache != null) {
            					merge_cache.deleteListener = mapListener;
            					merge_cache.statusListener = statusListener;

            					if (merge_cache != AudioCacheService.this.currentCache &&
                                        AudioCacheService.this.currentCache != null) {
                                    merge_cache.mergeFrom(AudioCacheService.this.currentCache);
                                }

            					AudioCacheService.this.currentCache = merge_cache;

            					registerCache(AudioCacheService.this.current_file, AudioCacheService.this.currentCache);

            					// the merged cache file is no longer needed.
            					File merged_file = getFileStreamPath(loaded_filename);

            					final String cached_path = merged_file.getAbsolutePath();
            					if (merged_file.exists()) {
									FileDeleteTask delete_task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

										// The delete result is not used.
										@Override
										public final void onComplete(boolean result) {
										}
									});
									delete_task.execute(cached_path);
								}

								// Make sure the merged file never gets looked up again.
								markNotFound(AudioCacheService.this, loaded_filename);

								if (cache_registry != null) {
									cache_registry.remove(loaded_filename);
								}

								merged = true;
							}

                        }

                       if (merged) {
                        	// The merged entries are newer than the last save, so stamping the
                        	// change time makes the next saveIfChanged write them.
                        	AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        	AudioCacheService.this.broadcastLoaded(loaded_filename);
                        }

            		} else {
            			// A normal load is applied only if its file is still the selected one.
            			if (loaded_filename.equals(current_file)) {

                            // The registry already has a map under this name, so switchCache
                            // adopts it; entries from a different previous map are merged in.
                            switchCache(loaded_filename, true);

                            if (loaded_filename.equals(queued_file)) {
                            	queued_file = "";
                            }

                        	AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        	AudioCacheService.this.broadcastLoaded(loaded_filename);

                        	// Cleared so the same file can be loaded again later.
                        	AudioCacheService.this.loading_file = "";
                        }
            		}

            	}
			} else {

				if ("com.gallelor.acv.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String loaded_filename = intent.getStringExtra(FILENAME_ARG);
					// Reported only for the file being loaded; results for other files are
					// ignored.
					if (loaded_filename != null && loaded_filename.equals(loading_file)) {
						broadcastCancelled(loaded_filename);
						loading_file = "";
					}
				} else {
					if ("com.gallelor.acv.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
		            	String loaded_filename = intent.getStringExtra(FILENAME_ARG);

		            	// A missing merge source is flagged so it is never requested again; a
		            	// missing normal load is reported as an error.
		            	if (intent.getBooleanExtra(MERGE_AND_DELETE_ARG, false)) {
		            		markNotFound(AudioCacheService.this, loaded_filename);
		            	} else {
							if (loaded_filename != null && loaded_filename.equals(loading_file)) {
		            			broadcastError();
		            			loading_file = "";
		            		}
		            	}
					} else {
						if ("com.gallelor.acv.AudioCacheLoader.broadcast.ERROR".equals(action)) {
							String loaded_filename = intent.getStringExtra(FILENAME_ARG);

			            	// Errors from merge loads are not broadcast or recorded.
			            	if (!intent.getBooleanExtra(MERGE_AND_DELETE_ARG, false)) {
								if (loaded_filename != null && loaded_filename.equals(loading_file)) {
			            			broadcastError();
			            			loading_file = "";
			            		}
							}
						}

					}

				}

			}

	    }
	}

	/**
	 * SAVED, CANCELLED and ERROR are each acted on only when they name the file in saving_file.
	 * All three clear saving_file and start any queued load. Only SAVED moves lastSaveTime, so
	 * after a cancel or error the changes still count as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public 	AudioCacheSaverReceiver() {
			super();
		}

		@Override
  	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.gallelor.acv.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String saved_filename = intent.getStringExtra(FILENAME_ARG);
        		if (saved_filename != null && saved_filename.equals(AudioCacheService.this.saving_file)) {
        			// Changes made while the save ran are not in it, so they stay unsaved.
        			AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

        			// Broadcast before saving_file is cleared.
        			AudioCacheService.this.broadcastSaved(saved_filename);
					AudioCacheService.this.saving_file = "";

        			// If a load was queued, then load after the save operation.
        			if (AudioCacheService.this.queued_file != null && AudioCacheService.this.queued_file.length() > 0) {
        				// The queued load starts only after the save ends, so the loader reads the
        				// file as just written.
        				AudioCacheService.this.startLoad(AudioCacheService.this.queued_file);
        				AudioCacheService.this.queued_file = "";
        			}
        		}
			} else {
				if ("com.gallelor.acv.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					String saved_filename = intent.getStringExtra(FILENAME_ARG);
	        		if (saved_filename != null && saved_filename.equals(AudioCacheService.this.saving_file)) {

	        			AudioCacheService.this.broadcastCancelled(saved_filename);
						AudioCacheService.this.saving_file = "";

	        			// If a load was queued, then load after the save operation.
	        			if (AudioCacheService.this.queued_file != null && AudioCacheService.this.queued_file.length() > 0) {
	        				AudioCacheService.this.startLoad(AudioCacheService.this.queued_file);
	        				AudioCacheService.this.queued_file = "";
	        			}
	        		}
            	} else {
            		if ("com.gallelor.acv.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            			String saved_filename = intent.getStringExtra(FILENAME_ARG);
	            		if (saved_filename != null && saved_filename.equals(AudioCacheService.this.saving_file)) {
	            			AudioCacheService.this.broadcastError();
							AudioCacheService.this.saving_file = "";

	            			// If a load was queued, then load after the save operation.
	            			if (AudioCacheService.this.queued_file != null && AudioCacheService.this.queued_file.length() > 0) {
		        				AudioCacheService.this.startLoad(AudioCacheService.this.queued_file);
		        				AudioCacheService.this.queued_file = "";
		        			}
	            		}
            		}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public 	AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
  	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The three checks are separate ifs, but the actions differ, so at most one runs per
			// broadcast.
			if ("com.gallelor.acv.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
	        	String from_uri = intent.getStringExtra(KEY_ARG);
	        	if (from_uri != null && from_uri.length() > 0) {
		        	String to_path = intent.getStringExtra(PATH_ARG);

	        		// These autoplay extras arrive because startCacheUpdate copied all extras of
	        		// the downloader's DOWNLOADED broadcast.
	        		if (intent.getBooleanExtra(AUTOPLAY_ARG, false)) {
                    	PendingIntent autoplay_intent = intent.getParcelableExtra(AUTOPLAY_INTENT_ARG);
                    	if (autoplay_intent != null) {
                    		try {
                    			autoplay_intent.send();
							} catch (PendingIntent.CanceledException canceled_exception) {
							}
                    	}
			        }

	        		// The download count is lowered only for URIs still pending; a URI
	        		// FileDownloaderReceiver already removed just gets the DOWNLOADED broadcast.
	        		if (AudioCacheService.this.isPendingDownload(from_uri)) {
	    				AudioCacheService.this.removePendingDownload(from_uri);

	                	AudioCacheService.this.broadcastDownloaded(from_uri, to_path);

	                	AudioCacheService.this.downloadFinished();
	                } else {
	                	AudioCacheService.this.broadcastDownloaded(from_uri, to_path);
	                }
	        	}
			}
			if ("com.gallelor.acv.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
	        	String from_uri = intent.getStringExtra(KEY_ARG);
	        	if (from_uri != null && from_uri.length() > 0) {
	        		// Cancel and error only settle the pending entry and the count; no broadcast
	        		// is sent.
	        		if (AudioCacheService.this.isPendingDownload(from_uri)) {
						AudioCacheService.this.removePendingDownload(from_uri);

						AudioCacheService.this.downloadFinished();
	        		}
	        	}
			}
			if ("com.gallelor.acv.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
	        	String from_uri = intent.getStringExtra(KEY_ARG);
	        	if (from_uri != null && from_uri.length() > 0) {
	        		if (AudioCacheService.this.isPendingDownload(from_uri)) {
						AudioCacheService.this.removePendingDownload(from_uri);

						AudioCacheService.this.downloadFinished();
	        		}
	        	}
			}

		}
	}

	private void broadcastSaved(String saved_filename) {
		Intent changedIntent = new Intent();
		// Sent only from the saver receiver, after a save that matched saving_file.
		changedIntent.setAction(SAVED_BROADCAST_RESULTS);
		changedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		changedIntent.putExtra(FILENAME_ARG, saved_filename);

        this.localBroadcast.sendBroadcast(changedIntent);
	}

		final void broadcastCancelled(String cancelled_filename) {
			Intent changedIntent = new Intent();
			// Shared by cancelled loads and cancelled saves; only the file name tells them apart.
			changedIntent.setAction(CANCELLED_BROADCAST_RESULTS);
			changedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			changedIntent.putExtra(FILENAME_ARG, cancelled_filename);

	        this.localBroadcast.sendBroadcast(changedIntent);
		}

		final void broadcastLoaded(String loaded_filename) {
			Intent changedIntent = new Intent();
			changedIntent.setAction(LOADED_BROADCAST_RESULTS);
			changedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			changedIntent.putExtra(FILENAME_ARG, loaded_filename);

	        this.localBroadcast.sendBroadcast(changedIntent);
		}

		private void broadcastAlreadyCached(String from_uri, String to_path) {
			Intent downloadedIntent = new Intent();
			// Sent from download when the file is already on disk, in place of a DOWNLOADED
			// broadcast.
			downloadedIntent.setAction(ALREADY_IN_CACHE_BROADCAST_RESULTS);
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadedIntent.putExtra(FROM_URI_ARG, from_uri);
			downloadedIntent.putExtra(TO_PATH_ARG, to_path);

	        this.localBroadcast.sendBroadcast(downloadedIntent);
		}

		final void broadcastDownloaded(String from_uri, String to_path) {
			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction(DOWNLOADED_BROADCAST_RESULTS);
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadedIntent.putExtra(FROM_URI_ARG, from_uri);
			downloadedIntent.putExtra(TO_PATH_ARG, to_path);

	        this.localBroadcast.sendBroadcast(downloadedIntent);
		}

		final void broadcastDeleted(String from_uri, String to_path) {
			Intent deletedIntent = new Intent();
			deletedIntent.setAction(DELETED_BROADCAST_RESULTS);
			deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			deletedIntent.putExtra(FROM_URI_ARG, from_uri);
			deletedIntent.putExtra(TO_PATH_ARG, to_path);

	        this.localBroadcast.sendBroadcast(deletedIntent);
		}

		final void broadcastError() {
			Intent errorIntent = new Intent();
			errorIntent.setAction(ERROR_BROADCAST_RESULTS);
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// FILE_EXTRA is "", so receivers cannot tie this error to an entry.
			errorIntent.putExtra(FILE_EXTRA, "");

	        this.localBroadcast.sendBroadcast(errorIntent);
		}

		final void broadcastErrorMessage(String from_uri, String message) {
			Intent errorIntent = new Intent();
			errorIntent.setAction(ERROR_BROADCAST_RESULTS);
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

			errorIntent.putExtra(ERROR_MESSAGE_ARG, message);
			errorIntent.putExtra(FILE_EXTRA, from_uri);

	        this.localBroadcast.sendBroadcast(errorIntent);

		}

	    private void saveToCache(String filename) {
	    	// Always saves currentCache, whatever name it is given.
	    	saveCache(filename, this.currentCache);
	    }

	    /* saveCache registers the cache under the file name and asks the saver service to write it,
	     * unless that file is already being saved.
	     */
	    private void saveCache(String filename, AudioCacheMap cache) {
	        // A second save of the file in saving_file is dropped. A save for another file
	        // replaces saving_file, so the first file's later SAVED no longer matches and is
	        // ignored.
	        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.saving_file)) {
	  		    Intent save_intent = new Intent(this, AudioCacheSaver.class);

	        	// While the save runs, getCache(filename) returns this map.
	        	registerCache(filename, cache);

	  		    save_intent.putExtra(FILENAME_ARG, filename);

            	this.saving_file = filename;
            	// Recorded so a SAVED reply can mark as saved only the changes made before this
            	// moment.
            	this.saveStartTime = System.currentTimeMillis();

	            ContextCompat.startForegroundService(this, save_intent);
	        }
	    }

}
