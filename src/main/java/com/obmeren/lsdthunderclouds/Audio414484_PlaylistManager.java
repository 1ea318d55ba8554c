/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist file
 * with a freshness check, expands the current playlist from string-array resources, and saves it
 * to a file. Each job records its progress through setStatus, which writes both an instance field
 * and a shared-preferences entry. Because of that, the static isLoading, isSaving and isExpanding
 * helpers can report status without a service instance. Results and failures go out as local
 * broadcasts carrying the filename, the playlist id or the status name. The static currentPlaylist
 * links the jobs: a load or expand replaces it, and expand and save read it. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the running loader or expander so that
 * the worker's checks see it.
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

public class Audio414484_PlaylistManager extends IntentService
{
  private static final String EXTRA_FILENAME = "com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.obmeren.lsdthunderclouds.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.obmeren.lsdthunderclouds.PlaylistManager.extra.PLAYLIST_ID";

  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  /**
   * Read with a default of one day when the extra is absent; createLoadIntent always puts 0, which
   * turns the age check off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.obmeren.lsdthunderclouds.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = "com.obmeren.lsdthunderclouds.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.obmeren.lsdthunderclouds.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmeren.lsdthunderclouds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmeren.lsdthunderclouds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmeren.lsdthunderclouds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  /**
   * Preferences file and key holding the last status name; setStatus writes them and getStatus
   * reads them.
   */
  private static final String PREFS_NAME = "com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager";
  private static final String STATUS = "STATUS";

  /**
   * Shared across all service instances and static callers. A successful load or expand sets it,
   * as does setCurrentPlaylist, and the expand and save jobs read it.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
   * main thread, read them and mark them cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set when a cancel intent arrives and never cleared in this class; the load job checks it after
   * reading, and the expand job checks it before starting.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last status written by setStatus; broadcastError and the not-loaded broadcast send
   * its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio414484_PlaylistManager() {
    super("Audio414484_PlaylistManager");
  }

  /**
   * Builds a load request; the zero max age makes loadPlaylist accept the file whatever its
   * timestamp.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio414484_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads all the track items from the file and assembles them into a playlist
   * If the file is older than the maxAge then it does not load it
   *
   * @param filename name of the file with the items
   * @param maxAge max age of the file in milliseconds to consider it fresh enough
   * @return the loaded playlist (or null if unable to load)
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Age is measured from this moment, taken before the read, against the timestamp the
        // loader reports. Example: a maxAge of one day (86,400,000) and a timestamp two hours
        // earlier give a delta of 7,200,000, which is in range, so the status is FRESH. A
        // timestamp later than now gives a negative delta and STALE.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled read sets no status here, so the status stays LOADING; a failed one sets
        // ERROR_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          final long delta = now - loader.timestamp;
          if (maxAge <= 0 || (delta >= 0 && delta <= maxAge)) {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told here, before onHandleIntent checks for cancellation and
            // before currentPlaylist is replaced.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // its own status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads from preferences so any component can ask without the service running; with no stored
   * value it returns UNKNOWN. valueOf throws IllegalArgumentException for text that is not an enum
   * name, but setStatus only ever writes enum names.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.obmeren.lsdthunderclouds.Audio414484.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    Audio414484_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Saves the playlist to the file
   *
   * @param playlist the playlist to save
   * @param filename the file to save the playlist to
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, a null or empty filename, or an IOException from the save all fall through
    // to ERROR_SAVING and an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          final Intent intent = new Intent();
          intent.setAction("com." + "obmeren" + ".lsdthunderclouds.Audio" + "414484" + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(intent);
          // Returning here skips the error path below.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit writes synchronously, so a getStatus call from another thread right after this
        // sees the new value.
        editor.putString(STATUS, status.name()).commit();
      }
    }
  }

  /**
   * Sends the status name held at the time of the call, so callers set the error status first;
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction("com." + "obmeren" + ".lsdthunderclouds.Audio" + "414484" + ".PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == getStatus(context);
  }

  /**
   * EXPANDING counts as both loading and saving, because an expand with the save flag runs
   * savePlaylist after it.
   */
  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return PlaylistStatus.LOADING == status
        || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return PlaylistStatus.SAVING == status
        || PlaylistStatus.EXPANDING == status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not marked cancelled when the service is destroyed; a pending or
    // running load is, and so is a pending or running expand.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Status stays LOADING for the whole read; loadPlaylist replaces it unless the loader was
        // cancelled.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing max-age extra means one day.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Any cancel, whether from the service flag, the loader or the expander, wins over the
          // load result and reports CANCELLED_LOADING.
          if (!cancelled && (loader == null || (!loader.isCancelled())) && (expander == null || (!expander.isCancelled()))) {
            if (playlist != null) {
              if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("com." + "obmeren" + ".lsdthunderclouds.Audio" + "414484" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            } else {
              // The status sent is the one loadPlaylist set, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              final Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com." + "obmeren" + ".lsdthunderclouds.Audio" + "414484" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the current playlist; with none set, it ends in ERROR_EXPANDING
        // and an error broadcast with no id.
        final Playlist compressedPlaylist = getCurrentPlaylist();
        if (compressedPlaylist != null) {
          final String currentPlaylistId = compressedPlaylist.id;
          Playlist expandedPlaylist = null;
          // Each resource id defaults to 0 when its extra is absent.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, since "".equals(null) is false, and savePlaylist
          // then reports ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename)) &&
              (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          // A cancel that arrived before the expand started stops here, before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compressedPlaylist.id);
            return;
          } else if (compressedPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // Assigned to the field before expanding so that onStartCommand or onDestroy can
              // cancel it mid-run.
              expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.name);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata is copied from the compressed playlist; the track lists come from the
                // four string arrays.
                expander.title = compressedPlaylist.title;
                expander.author = compressedPlaylist.author;
                expander.description = compressedPlaylist.description;
                expander.version = compressedPlaylist.version;
                expandedPlaylist = expander
                    .expand(files, titles, descriptions, trackTypes)
                    .getPlaylist();
              }
            }
          }
          // A cancel during the expand wins even if a playlist was produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service receives the compressed playlist, before currentPlaylist is
            // swapped for the expanded one.
            AudioService.onPlaylistExpanded(compressedPlaylist);
            if (expandedPlaylist != null) {
              final Intent expandedIntent = new Intent();
              expandedIntent.setAction("com." + "obmeren" + ".lsdthunderclouds.Audio" + "414484" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving sets SAVING and then SAVED or ERROR_SAVING, so the EXPANDED status does not
            // last.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING again and
        // handles a null playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // This runs on the main thread before the intent is queued, so a cancel reaches a load or
      // expand already running on the worker. The queued CANCEL intent itself does nothing in
      // onHandleIntent.
      if ((ACTION_CANCEL.equals(action))) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service also leads to onDestroy and its own cancel checks.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
