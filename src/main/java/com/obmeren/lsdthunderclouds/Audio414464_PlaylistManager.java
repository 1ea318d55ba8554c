/*
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static status queries can read the last status from any
 * context. The static currentPlaylist links the actions: a successful LOAD or EXPAND sets it, and
 * EXPAND and SAVE read it, so they need an earlier LOAD or a setCurrentPlaylist call. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the service and stops the loader or
 * expander that the worker thread is running.
 */
package com.obmeren.lsdthunderclouds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414464_PlaylistManager extends IntentService
{
  /**
   * Preferences key that setStatus writes the status name under and getStatus reads back.
   */
  private static final String KEY_STATUS = "STATUS";
  /**
   * Static, so it outlives a single service instance; EXPAND and SAVE read it and fail without it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Kept in a field so onStartCommand and onDestroy can cancel an expansion still running on the
   * worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds either the reading loader or the writing loader, because savePlaylist replaces it;
   * onDestroy tells the two apart by status.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * broadcastError and the not-loaded broadcast copy this status's name into the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio414464_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio414464_PlaylistManager");
  }

  /**
   * Sets MAX_AGE to 0, which turns off the staleness check; without this extra, onHandleIntent
   * falls back to one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.action.LOAD", null, context, Audio414464_PlaylistManager.class);
    intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the loader ends neither cancelled nor failed and the data isn't
   * stale; on success it sets FRESH and notifies AudioService first.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMsecs)
  {
    Playlist playlistFromLoader = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // Taken before the load starts, so the age is measured against the start of the load.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled load returns null and leaves the status as the caller set it; a failed one
        // sets ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long timestamp = this.loader.timestamp;
          long age = now - timestamp;
          // With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age > maxAge gives STALE and
          // null. A timestamp in the future gives a negative age and is also stale; a maxAge of 0
          // skips the test.
          if ((maxAgeMsecs > 0L) && ((age < 0L) || (age > maxAgeMsecs)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlistFromLoader = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlistFromLoader);
          }
        }
        else if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException fnfe)
      {
        // Caught before IOException, its superclass, so a missing file is reported as NOT_FOUND
        // and not as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // Null here covers the stale, cancelled, failed and exception cases; the caller tells them
    // apart by status and flags.
    return playlistFromLoader;
  }

  /**
   * Gives UNKNOWN until setStatus has stored a value; the stored string is an enum name(), so
   * valueOf maps it back.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(KEY_STATUS)))
      result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  public static String getActionPrefix()
  {
    // The action and broadcast names in this class begin with this string; the extra keys use a
    // different prefix.
    return "com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist p)
  {
    // Lets other code supply the playlist that EXPAND and SAVE will use, without a LOAD.
    currentPlaylist = p;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it has to be set before any intent is handled.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // ask a running loader or expander to stop:
    if (this.status != PlaylistStatus.SAVING)
	{
	    if (this.loader != null)
		{
	        if ((this.loader.isPending()) || (this.loader.isRunning()))
			{
	            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	    }
	}
    if (this.expander != null)
	{
        if ((this.expander.isPending()) || (this.expander.isRunning()))
		{
        	this.expander.cancel();
        }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
	{
      final String action = intent.getAction();
      // LOAD:
      if ("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.action.LOAD".equals(action))
	  {
        // Persisted first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        Intent broadcastIntent = null;
        String filename = intent.getStringExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME");
        long maxAgeMsecs = intent.getLongExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		// A null or empty filename skips loading and ends in ERROR_LOADING with an ERROR
		// broadcast.
		if ((filename != null) && (!"".equals(filename)))
		{
          Playlist loaded = loadPlaylist(filename, maxAgeMsecs);
          // Checked after the load because a CANCEL can arrive while it runs; any of the three
          // signals leads to CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
		  {
            // A null result without cancellation means STALE, NOT_FOUND or ERROR_LOADING, reported
            // as PLAYLIST_NOT_LOADED with that status.
            if (loaded != null)
			{
              if (loaded != null)
			  {
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast, so a receiver that calls getCurrentPlaylist gets
                // the new playlist.
                Audio414464_PlaylistManager.currentPlaylist = loaded;
                broadcastIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                this.localBroadcastManager.sendBroadcast(broadcastIntent);
              }
              return;
            }
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", filename);
            this.localBroadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // EXPAND:
      if ("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.action.EXPAND".equals(action))
	  {
        setStatus(PlaylistStatus.EXPANDING);
        // Needs a playlist from an earlier LOAD or setCurrentPlaylist; without one, status is
        // ERROR_EXPANDING and the error broadcast carries neither filename nor id.
        Playlist playlist = Audio414464_PlaylistManager.currentPlaylist;
        if (playlist != null)
		{
          Intent broadcastIntent = null;
          Playlist expanded = null;
          String playlistId = playlist.id;
          // Each id names a string-array resource read below; an absent extra gives 0.
          int filesResId = intent.getIntExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String file = intent.getStringExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off; a null filename passes this test and savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpand = ! "".equals(file) && intent.getBooleanExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // Covers a CANCEL that arrived before expansion began.
          if (this.cancelled)
		  {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
		  else
		  {
		      if (playlist != null)
			  {
		          Resources resources = getResources();
		          if (resources != null)
				  {
		              // Stored in the field before expand runs so onStartCommand can cancel it
		              // partway through.
		              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		              if (this.expander != null)
					  {
			              String[] files = resources.getStringArray(filesResId);
			              String[] titles = resources.getStringArray(titlesResId);
			              String[] descriptions = resources.getStringArray(descriptionsResId);
			              String[] trackTypes = resources.getStringArray(trackTypesResId);
			              Playlist.PlaylistExpander currentExpander = this.expander;
			              // Copies the source playlist's metadata so the expanded playlist keeps
			              // it.
			              currentExpander.description = playlist.description;
			              currentExpander.created = playlist.created;
			              currentExpander.author = playlist.author;
			              currentExpander.modified = playlist.modified;
			              expanded = currentExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
		              }
		          }
		      }
          }
          // Cancellation is checked before the result, so output from a cancelled expander is
          // discarded.
          if ((this.expander != null) && (this.expander.isCancelled()))
		  {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
		  else if (expanded != null)
		  {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expanded != null)
			{
              broadcastIntent = new Intent();
              broadcastIntent.setAction("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced so a later SAVE writes the expanded list.
              Audio414464_PlaylistManager.currentPlaylist = expanded;
              broadcastIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            // Runs after the EXPANDED broadcast; savePlaylist then moves the status on to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpand == true)
              savePlaylist(expanded, file);
          }
		  else
		  {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // SAVE:
      if ("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.action.SAVE".equals(action))
	  {
        setStatus(PlaylistStatus.SAVING);
		// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
		Playlist playlist = Audio414464_PlaylistManager.currentPlaylist;
        String filename = intent.getStringExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
        return;
      }
      // CANCEL (handled in onStartCommand):
      if ("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.action.CANCEL".equals(action))
	  {
        // CANCEL was already handled in onStartCommand and is still queued by super, so it ends
        // here with nothing more to do.
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
	{
      if ("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.action.CANCEL".equals(intent.getAction()))
	  {
        // Nothing here resets the flag, so it holds for the rest of this instance's life.
        this.cancelled = true;
        if (this.loader != null)
		{
        	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null)
		{
        	this.expander.cancel();
        }
        stopSelf();
      }
    }
    // The intent is passed on for every action, CANCEL included.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Checks its inputs, then wraps the playlist in a new loader that does the writing; success
   * gives SAVED and a PLAYLIST_SAVED broadcast, an IOException gives ERROR_SAVING and an ERROR
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
	{
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Kept in the field so onDestroy can see it while status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
	{
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
        return;
    }
	catch (IOException ioe)
	{
        ioe.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is updated first for this instance; the preferences copy serves the static queries.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
	{
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
	  {
        editor.putString(KEY_STATUS, newStatus.name());
        // commit writes synchronously, so a getStatus call made right afterwards sees the new
        // value.
        editor.commit();
      }
    }
  }

  /**
   * The status name is always sent; filename and playlist id are added only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.obmeren.lsdthunderclouds.Audio414464.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcastIntent.putExtra("com.obmeren.lsdthunderclouds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * This and the next two helpers read the stored status, not a field, so they work from any
   * component that has a ContextWrapper.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    boolean result = false;
    PlaylistStatus status = getStatus(context);
    if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
      result = true;
    return result;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    boolean result = false;
    PlaylistStatus status = getStatus(context);
    if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
      result = true;
    return result;
  }
}
