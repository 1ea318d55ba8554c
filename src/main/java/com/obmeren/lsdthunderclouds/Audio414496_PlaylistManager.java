/*
 * An IntentService that loads a Playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it back to a file, all on its worker thread. Each outcome
 * is announced with a local broadcast, and each step's status is also persisted in private shared
 * preferences so other components can poll it through readStatus and the is* helpers. Expand and
 * save act on the static currentPlaylist, so it must first be set by a successful load, an earlier
 * expand or setCurrentPlaylist. Cancel requests arrive on the main thread through onStartCommand,
 * flag and cancel the running loader or expander, and the worker checks those flags between steps.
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

public class Audio414496_PlaylistManager extends IntentService {

	/**
	 * All action strings share this prefix, which getActionPrefix exposes to callers.
	 */
	private static final String ACTION_PREFIX = "com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process see them;
	 * every one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Extra keys use a prefix without the Audio414496 segment, so receivers must use these
	 * constants rather than build keys from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.obmeren.lsdthunderclouds.PlaylistManager.extra.";	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file and key under which setStatus stores the enum name that readStatus parses
	 * back.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.obmeren.lsdthunderclouds.Audio414496.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; the worker thread assigns it after a load or
	 * expand.
	 */
	private static Playlist currentPlaylist;	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
  	private volatile Playlist.PlaylistExpander expander;
  	/**
  	 * Set only by a cancel request and read by the worker after loading and before expanding.
  	 */
  	private volatile boolean cancelled;

  	public static String getActionPrefix() { return ACTION_PREFIX; }
  	
    public Audio414496_PlaylistManager() {
        super("Audio414496_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// onCreate runs before any onHandleIntent call, so every broadcast below has a manager to
    	// send through.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override	// from Service
    public void onDestroy() {
    	// While SAVING, the loader is the one writing the file, so it is left running; an active
    	// expander is cancelled in every case.
    	if(status != PlaylistStatus.SAVING) {
	    	if(loader != null &&
	    		(loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	// cancel
	    	}
    	}
    	if(expander != null &&
    		(expander.isPending() || expander.isRunning())) {
    		expander.cancel();	// cancel
    	}
    	super.onDestroy();
    }
    
    /**
     * Creates an intent that makes this service load the playlist with the given filename
     * in a background thread.
     *
     * @see IntentService
     */
    /*package-private*/ static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio414496_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Without this extra, onHandleIntent falls back to DateUtils.DAY_IN_MILLIS as the maximum
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
			0L);	// 0 means the local playlist never counts as stale
		return intent;
    }
        
    /**
     * Loads the Playlist from the given filename
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns null on every failure path; the status set on that path tells the caller why.
    	Playlist playlist = null;
    	this.loader = new Playlist.PlaylistLoader();
    	if(this.loader == null) {
    		return playlist;
    	}
    	try {
    		// Taken before loading, so time spent reading the file does not add to the file's age.
    		long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			// bail if the loader was cancelled or cannot go on
			if(this.loader.isCancelled() || this.loader.isFailed()) {
				if(this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long lastModified = this.loader.timestamp;
			// if the local file is too old, report it as stale
			long localAge = now - lastModified;
			// With maxAgeMillis of one day (86,400,000) and a file modified 90,000,000 ms before
			// now, localAge exceeds the limit and the file is STALE; a timestamp later than now
			// gives a negative age and is STALE too.
			if(maxAgeMillis > 0 && (localAge < 0 || localAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				// No playlist is created for a stale file, so onHandleIntent sends
				// PLAYLIST_NOT_LOADED with status STALE.
				return null;
			}
			playlist = this.loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent assigns currentPlaylist and broadcasts.
			AudioService.onPlaylistLoaded(playlist);	// now available to use in the UI, service, etc.			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
    }
    
    /**
     * On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; a null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist != null && 
    		filename != null &&
    		!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing this.loader lets onDestroy see it; onDestroy leaves it alone while the
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
	    	if(this.loader == null) {
	    		return;
	    	}
	    	
	    	try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	    		Intent bcastIntent = new Intent(BROADCAST_PLAYLIST_SAVED);
	    		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		bcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(bcastIntent);
				// Returning here skips the error reporting at the end of the method.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a readStatus call from another component right after this
     * returns already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    	if(prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
    			editor.putString(PREF_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Sends the status currently held in the field, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Yields UNKNOWN when nothing has been stored; Enum.valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = 
    		context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    	if(prefs != null &&
    		prefs.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
    			PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || 
    		status == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || 
    		status == PlaylistStatus.EXPANDING;
	}

	static /*package-private*/ void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Runs on the main thread as each start request arrives, so a cancel takes effect during a
     * running onHandleIntent instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// here we only handle cancel events to cancel loading operations
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
	    		if(null != this.loader) {
	    			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    		if(null != this.expander) {
	    			this.expander.cancel();
	    		}
				stopSelf();	// also removes any pending requests
			}
		}
    	// The cancel intent is still handed to IntentService; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set before the filename is checked, so isLoading reports true as soon as the
            	// request is handled.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                	DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename)) {				
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns, so a cancel replaces whatever status the
                // load left with CANCELLED_LOADING.
                if(cancelled ||	// guard against wasted effort
                		(loader != null && loader.isCancelled()) ||
                		(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                	return;
                }
                if (playlist != null) {
                	if(playlist != null) {
			    		Intent bcastIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
			    		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so a receiver calling getCurrentPlaylist
						// gets this playlist.
						currentPlaylist = playlist;
			    		bcastIntent.putExtra(EXTRA_FILENAME, filename);
			    		bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcastManager.sendBroadcast(bcastIntent);
                	}
                } else {
		    		Intent bcastIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
		    		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Carries NOT_FOUND, STALE or ERROR_LOADING so receivers can tell why nothing
		    		// was loaded.
		    		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		    		bcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcastManager.sendBroadcast(bcastIntent);
                }
            } 
            // the current Playlist is expanded with the tracks from the given resource arrays
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Read once into a local, so the expand works from one source playlist throughout.
				Playlist source = currentPlaylist;
				String sourcePlaylistId = null;
				if(source != null) {
					sourcePlaylistId = source.id;
	                // An absent extra gives resource id 0, which Resources.getStringArray rejects
	                // with Resources.NotFoundException.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);	                
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	        
	                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes the empty-string test, so saveAfter can be true and
	                // savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfter = !"".equals(saveFilename) &&
	                	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                if(cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, source.id);
	    				expandedPlaylist = null;
	    				return;
	                } else {
						if(source != null) {
							Resources resources = getResources();
							if(resources != null) {
								expander = new Playlist.PlaylistExpander(source.id, 
									source.name);
								if(expander != null) {
							       	final String[] files = resources.getStringArray(filesResId);
							        final String[] titles = resources.getStringArray(titlesResId);
							        final String[] descriptions = resources.getStringArray(descriptionsResId);
							        final String[] trackTypes = resources.getStringArray(trackTypesResId);
								    // Metadata is copied from the source, so the expanded playlist
								    // keeps the source's author, description, version and creation
								    // time.
								    expander.author = source.author;
								    expander.description = source.description;
								    expander.version = source.version;
								    expander.created = source.created;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
	                }
			    	// The expander can be cancelled from the main thread while expand runs, so a
			    	// finished result is discarded here.
			    	if(expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, sourcePlaylistId);
			    		return;
	                }
			    	if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService receives the source playlist before currentPlaylist is
				    	// replaced with the expanded one.
				    	AudioService.onPlaylistExpanded(source);	// release the source playlist
			    		if(expandedPlaylist != null) {
				    		Intent bcastIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
				    		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
				    		bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		broadcastManager.sendBroadcast(bcastIntent);
			    		}
			    		// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
			    		// then to SAVED or ERROR_SAVING.
			    		if(saveAfter) {
			    			savePlaylist(expandedPlaylist, saveFilename);
			    		}
			    		return;
			    	}
		    	}
	    		// couldn't expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Reached when there was no current playlist or expansion produced nothing; with
				// no source, sourcePlaylistId is null and the broadcast carries neither id nor
				// filename.
				broadcastError(null, sourcePlaylistId);
            } 
            // the current Playlist is saved to the named file
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// If no playlist has been loaded or set this is null, and savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
            // cancelling is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
