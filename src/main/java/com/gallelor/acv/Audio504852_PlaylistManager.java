/*
 * IntentService that loads, expands and saves one static current playlist on its worker thread,
 * reporting each outcome through local broadcasts. Each action sets a PlaylistStatus, which
 * setStatus keeps in a volatile field and also commits to private SharedPreferences, so the static
 * getStatus helpers can read it from any ContextWrapper. onStartCommand runs on the main thread as
 * each intent arrives, so a CANCEL flags the service and cancels the current loader or expander
 * while earlier intents may still be queued or running. EXPAND works on whatever
 * getCurrentPlaylist holds, so a load must succeed first; a successful expansion replaces the
 * current playlist and may chain into a save.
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

public class Audio504852_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; set after a successful load or expansion and
   * read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set by a CANCEL in onStartCommand and never reset within this instance, so every later LOAD or
   * EXPAND handled by it reports cancellation.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy on the main thread cancel whichever loader or
   * expander the worker thread is using.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the value last written to SharedPreferences; broadcasts read this copy for their STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio504852_PlaylistManager()
  {
    super("Audio504852_PlaylistManager");
  }

  /**
   * Sets a maximum age of 0, which loadPlaylist treats as no age limit; an intent without that
   * extra would get the 86400000 ms default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.gallelor.acv.Audio504852.PlaylistManager.action.LOAD", null, context, Audio504852_PlaylistManager.class);
    intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.gallelor.acv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed. Status records
   * NOT_FOUND, ERROR_LOADING (also for a failed load) or STALE; a cancelled load leaves the
   * status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    try
    {
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null)
		{
			// Taken before load, so the age is measured against the moment loading began.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (!this.loader.isCancelled() && !this.loader.hasFailed())
			{
				// For example, a timestamp 1000 ms before now with maxAge 86400000 gives age 1000
				// and is accepted; a timestamp later than now gives a negative age, which is STALE
				// unless maxAge is non-positive.
				long age = now - this.loader.savedTimestamp;
				// a non-positive maximum age accepts playlists of any age
				if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
				{
					// AudioService is told here, but the playlist only becomes current later, in
					// onHandleIntent.
					playlist = this.loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (this.loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
    }
    catch (FileNotFoundException e)
    {
      playlist = null;
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      playlist = null;
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Matches the action and broadcast names, but not the extras, whose prefix lacks the Audio504852
   * part.
   */
  public static String getActionPrefix()
  {
    return "com.gallelor.acv.Audio504852.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reads what setStatus committed, so it works from any context of the app; with no stored
    // value it gives UNKNOWN, and a stored string that is not a PlaylistStatus name makes valueOf
    // throw IllegalArgumentException.
    SharedPreferences prefs = wrapper.getSharedPreferences("com.gallelor.acv.Audio504852.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null && prefs.contains("STATUS"))
		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    if (getStatus(wrapper) == PlaylistStatus.EXPANDING){
      return true;}
    else{
      return false;}
    
  }

  /**
   * Only LOADING and EXPANDING count; anything else, UNKNOWN included, gives false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus state = getStatus(wrapper);
    if ((state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING)){
      return true;}
    else{
      return false;}
    
  }

  /**
   * Grouped with EXPANDING because an expansion can chain into a save within the same intent.
   */
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus state = getStatus(wrapper);
    if ((state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING)){
      return true;}
    else{
      return false;}
    
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename fails before any loader is created.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
        	
      // Replacing loader means onDestroy sees this saving loader, and it leaves it alone while
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader != null)
      {
    	  try
    	  {
    		  this.loader.save(this, filename);
    		  setStatus(PlaylistStatus.SAVED);
    		  broadcastPlaylistSaved(filename);
    	  }
    	  catch (IOException e)
    	  {
    		  e.printStackTrace();
    		  setStatus(PlaylistStatus.ERROR_SAVING);
    		  broadcastError(filename, null);
    	  }
      }
    }		
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set just before the call, so receivers tell failure kinds apart by it.
    intent.putExtra("com.gallelor.acv.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null){
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", filename);
    		}
    if (playlistId != null){
      intent.putExtra("com.gallelor.acv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    		}
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must exist before onHandleIntent runs, since every outcome is sent through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
	// A pending or running load is cancelled by setting its state directly; while status is SAVING
	// the loader is left alone.
	if ((this.loader != null) && (this.status != PlaylistStatus.SAVING) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null){
      String action = intent.getAction();
      if ("com.gallelor.acv.Audio504852.PlaylistManager.action.LOAD".equals(action))
      {
        // Status passes through LOADING even when the filename is then rejected.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME");
        // Without the extra the maximum age defaults to 86400000 ms; createLoadIntent always
        // passes 0, meaning no limit.
        long maxAge = intent.getLongExtra("com.gallelor.acv.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after loading and wins over the result, so a playlist loaded
          // just before CANCEL never becomes current; a cancelled expander left from an earlier
          // EXPAND in this instance also marks the load cancelled.
          if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled()))) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (loadedPlaylist != null)
            {
            	Intent loadedIntent = new Intent();
            	loadedIntent.setAction("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// Set before the broadcast, so a receiver calling getCurrentPlaylist sees the new
            	// playlist.
            	setCurrentPlaylist(loadedPlaylist);
            	loadedIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", filename);
            	loadedIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            	this.broadcastManager.sendBroadcast(loadedIntent);
            	return;
            }
            // Reached only with a null result that was not cancelled, so the STATUS extra is
            // NOT_FOUND, ERROR_LOADING or STALE as set by loadPlaylist.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
        }
      }
      else if ("com.gallelor.acv.Audio504852.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Without a current playlist expansion fails before any extras are read.
        Playlist playlist = getCurrentPlaylist();
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String playlistId = playlist.id;
          // Each resource id defaults to 0, which getStringArray rejects with
          // Resources.NotFoundException, so callers must supply all four.
          int filesResId = intent.getIntExtra("com.gallelor.acv.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.gallelor.acv.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.gallelor.acv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.gallelor.acv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME");
          Playlist expandedPlaylist;
          boolean saveAfterExpanding = false;
          // Needs the flag and a filename that is not empty; a null filename passes this test and
          // then makes savePlaylist fail with ERROR_SAVING.
          if (!("".equals(filename)) && intent.getBooleanExtra("com.gallelor.acv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
        	  saveAfterExpanding = true;
          // A CANCEL received earlier by this instance stops expansion before any resources are
          // read.
          if (this.cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
              return;
            }
            else
            	{
            		Resources resources = getResources();
            		if (resources != null){
                		this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                		if (this.expander != null)
                		{
                			String[] files = resources.getStringArray(filesResId);
                			String[] titles = resources.getStringArray(titlesResId);
                			String[] descriptions = resources.getStringArray(descriptionsResId);
                			String[] trackTypes = resources.getStringArray(trackTypesResId);
                			// The expander gets id and name through its constructor and copies
                			// basePath, source, description and extension from the current
                			// playlist.
                			Playlist.PlaylistExpander currentExpander = this.expander;
                			currentExpander.basePath = playlist.basePath;
                			currentExpander.source = playlist.source;
                			currentExpander.description = playlist.description;
                			currentExpander.extension = playlist.extension;
                			expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                		}
                		else
                		{
                			expandedPlaylist = null;	
                		}
            		}
            		else
            		{
                		expandedPlaylist = null;
            		}
            	}
          // As with loading, a cancel that arrived during expand wins over any result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if(expandedPlaylist != null)
          {
        	setStatus(PlaylistStatus.EXPANDED);
        	// AudioService gets the expanded playlist, which replaces the current playlist before the
        	// broadcast goes out.
        	AudioService.onPlaylistExpanded(expandedPlaylist);
        	Intent expandedIntent = new Intent();
        	expandedIntent.setAction("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	setCurrentPlaylist(expandedPlaylist);
        	expandedIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        	this.broadcastManager.sendBroadcast(expandedIntent);
            // The save runs after the EXPANDED broadcast and moves status on to SAVING, then SAVED
            // or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if ("com.gallelor.acv.Audio504852.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever playlist is current, so it fails with ERROR_SAVING if nothing has
        // been loaded or expanded.
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      else if ("com.gallelor.acv.Audio504852.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand; the intents queued before this one have
        // reported it, so the service stops now
        stopSelf();
      }

    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.gallelor.acv.Audio504852.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      // Only the loader and expander present now are cancelled; ones created later are caught by
      // the cancelled flag instead.
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
    }
    // The super call still queues the CANCEL intent, which later reaches onHandleIntent and stops
    // the service.
    return super.onStartCommand(intent, flags, startId);
  }

  private void setStatus(PlaylistStatus state)
  {
    // The field and the stored preference are updated together, so broadcasts and getStatus agree.
    this.status = state;
    saveStatus("STATUS", state);
  }

  private void saveStatus(String key, PlaylistStatus state)
  {    
    SharedPreferences prefs = getSharedPreferences("com.gallelor.acv.Audio504852.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
    	  editor.putString(key, state.name());
    	  // commit writes synchronously on the worker thread, so a getStatus call after setStatus
    	  // returns sees the new value.
    	  editor.commit();
      }
    }
  }
}
