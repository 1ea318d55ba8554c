/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources on top of the current one,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus, isLoading, isExpanding and
 * isSaving helpers can check progress from any ContextWrapper. Results go out as local broadcasts
 * named from getActionPrefix plus "broadcast." and a suffix, with extras named from the shorter
 * extra prefix. A loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * intents work on, so a LOAD must succeed before them. A CANCEL intent is caught in onStartCommand
 * on the main thread, where it flags and cancels the running loader or expander; the worker checks
 * for this after each step.
 */
package com.obmeren.lsdthunderclouds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414477_PlaylistManager extends IntentService {
    private static final String ACTION_SUFFIX_LOAD = "action.LOAD";
    private static final String BROADCAST_PREFIX = "broadcast.";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.obmeren.lsdthunderclouds.PlaylistManager.";
    private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives each service instance and is shared with the static
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it on success, and EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * The worker-thread fields below are volatile because onStartCommand and onDestroy run on the
     * main thread and change them while onHandleIntent may be running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it to report the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; checked after a load and before and after an
     * expand.
     */
    private volatile boolean cancelled;

    public Audio414477_PlaylistManager() {
        super("Audio414477_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and its age is within
     * the limit. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING (also for a
     * failed load). A cancelled load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist playlist;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED while load runs.
        this.loader = new Playlist.PlaylistLoader();
        playlist = null;
        if (this.loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long playlistAgeMillis = now - this.loader.timestamp;
                    // A limit of zero or less turns the age check off. With the LOAD default of
                    // 86400000 (24 hours), a file stamped 25 hours ago gives an age of 90000000
                    // and is STALE; a timestamp in the future gives a negative age, which is also
                    // STALE.
                    if (maxPlaylistAgeMillis <= 0L || ((playlistAgeMillis >= 0L) && (playlistAgeMillis <= maxPlaylistAgeMillis))) {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        // Must match the preferences name used in setStatus, or status reads and writes would go
        // to different files.
        final String sharedPreferencesName = "com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager";
        final SharedPreferences sharedPreferences = wrapper.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(SHARED_PREFERENCES_STATUS_KEY)) {
            currentStatus = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_STATUS_KEY, currentStatus.name()));
        }
        return currentStatus;
    }

    /**
     * Every action and broadcast name starts with this. For example, LOAD becomes
     * "com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.obmeren.lsdthunderclouds" + "." + "Audio414477" + ".PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null or empty filename, or no playlist, ends as ERROR_SAVING with an ERROR broadcast,
     * carrying the filename extra only when it is non-null. On success it broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While SAVING, onDestroy leaves the loader running instead of marking it cancelled.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a LOAD with one wrapping the playlist to be written.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }

        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            String BROADCAST_SUFFIX_PLAYLIST_SAVED = "PLAYLIST_SAVED";
            String action = getActionPrefix() + BROADCAST_PREFIX + BROADCAST_SUFFIX_PLAYLIST_SAVED;
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            String EXTRA_SUFFIX_FILENAME = "extra.FILENAME";
            String extra = EXTRA_PREFIX + EXTRA_SUFFIX_FILENAME;
            intent.putExtra(extra, filename);

            // broadcastManager is set in onCreate, which the service runs before any intent
            // reaches onHandleIntent.
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called before each broadcast, so receivers that call readStatus see the state being
     * reported.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final String sharedPreferencesName = "com.obmeren.lsdthunderclouds.Audio414477.PlaylistManager";
        final SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS_KEY, newStatus.name());
                // commit writes to disk synchronously, which blocks the calling thread; all
                // callers here run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Callers must set the status first, since the STATUS extra is taken from the status field; a
     * null filename or playlist ID leaves that extra out.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();

        String BROADCAST_SUFFIX_ERROR = "ERROR";
        String action = getActionPrefix() + BROADCAST_PREFIX + BROADCAST_SUFFIX_ERROR;
        intent.setAction(action);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String EXTRA_SUFFIX_STATUS = "extra.STATUS";
        String extra = EXTRA_PREFIX + EXTRA_SUFFIX_STATUS;
        intent.putExtra(extra, status.name());

        if (filename != null) {
            String EXTRA_SUFFIX_FILENAME = "extra.FILENAME";
            extra = EXTRA_PREFIX + EXTRA_SUFFIX_FILENAME;
            intent.putExtra(extra, filename);
        }

        if (playlistID != null) {
            String EXTRA_SUFFIX_PLAYLIST_ID = "extra.PLAYLIST_ID";
            extra = EXTRA_PREFIX + EXTRA_SUFFIX_PLAYLIST_ID;
            intent.putExtra(extra, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
     * true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent for this service with the age limit set to 0, which turns the
     * age check in loadPlaylist off; a LOAD intent without that extra gets the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(getActionPrefix() + ACTION_SUFFIX_LOAD, null, context,
                Audio414477_PlaylistManager.class);

        String EXTRA_SUFFIX_FILENAME = "extra.FILENAME";
        String extra = EXTRA_PREFIX + EXTRA_SUFFIX_FILENAME;
        intent.putExtra(extra, filePath);

        long maxAgeMillis = 0L;
        String EXTRA_SUFFIX_MAX_AGE_MILLISECS = "extra.MAX_AGE_MILLISECS";
        extra = EXTRA_PREFIX + EXTRA_SUFFIX_MAX_AGE_MILLISECS;
        intent.putExtra(extra, maxAgeMillis);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here before any worker-thread code sends a broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING so an in-progress save is not cut short; otherwise a
        // pending or running load is marked CANCELLED.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored without changing the status.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // action.LOAD
        // This is a separate if, so a LOAD intent also runs through the EXPAND/SAVE/CANCEL chain
        // below and matches none of it.
        if ((getActionPrefix() + ACTION_SUFFIX_LOAD).equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading reports true even for
            // a request that fails at once.
            setStatus(PlaylistStatus.LOADING);

            String EXTRA_SUFFIX_FILENAME = "extra.FILENAME";
            String extra = EXTRA_PREFIX + EXTRA_SUFFIX_FILENAME;
            String filename = intent.getStringExtra(extra);

            // maxAgeMillis
            String EXTRA_SUFFIX_MAX_AGE_MILLISECS = "extra.MAX_AGE_MILLISECS";
            extra = EXTRA_PREFIX + EXTRA_SUFFIX_MAX_AGE_MILLISECS;
            // Without the extra the limit is 86400000 ms, one day.
            long maxAgeMillis = intent.getLongExtra(extra, 86400000L);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist from the given filename.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loadPlaylist, so a load that finished but was cancelled meanwhile is
            // still reported as CANCELLED_LOADING and is not made current.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled()))
                    || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                Intent data = new Intent();
                String BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
                String broadcastAction = getActionPrefix() + BROADCAST_PREFIX + BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED;
                data.setAction(broadcastAction);
                data.addCategory(Intent.CATEGORY_DEFAULT);
                String EXTRA_SUFFIX_STATUS = "extra.STATUS";
                String extra2 = EXTRA_PREFIX + EXTRA_SUFFIX_STATUS;
                // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                data.putExtra(extra2, status.name());

                // Reuses the filename suffix from above; the broadcast carries the status and the
                // requested filename.
                extra2 = EXTRA_PREFIX + EXTRA_SUFFIX_FILENAME;
                data.putExtra(extra2, filename);
                this.broadcastManager.sendBroadcast(data);
                return;
            }

            // Success path: the playlist becomes current before PLAYLIST_LOADED goes out with the
            // filename and the playlist ID.
            if (playlist != null) {
                Intent data = new Intent();
                String BROADCAST_SUFFIX_PLAYLIST_LOADED = "PLAYLIST_LOADED";
                String broadcastAction = getActionPrefix() + BROADCAST_PREFIX + BROADCAST_SUFFIX_PLAYLIST_LOADED;
                data.setAction(broadcastAction);
                data.addCategory(Intent.CATEGORY_DEFAULT);

                // Set the current playlist.
                currentPlaylist = playlist;

                String extra2 = EXTRA_PREFIX + EXTRA_SUFFIX_FILENAME;
                data.putExtra(extra2, filename);
                String EXTRA_SUFFIX_PLAYLIST_ID = "extra.PLAYLIST_ID";
                extra2 = EXTRA_PREFIX + EXTRA_SUFFIX_PLAYLIST_ID;
                data.putExtra(extra2, playlist.id);
                this.broadcastManager.sendBroadcast(data);
            }
        // action.EXPAND
        }
        String ACTION_SUFFIX_EXPAND = "action.EXPAND";
        if ((getActionPrefix() + ACTION_SUFFIX_EXPAND).equals(action)) {
            // EXPANDING is stored before checking for a current playlist, so a failed expand still
            // briefly reads as expanding.
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already made current by an earlier LOAD or EXPAND; with
            // none, the else branch below sets ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistID = playlist.id;
                String extra;

                // filesResID
                String EXTRA_SUFFIX_FILES_RES_ID = "extra.FILES_RES_ID";
                extra = EXTRA_PREFIX + EXTRA_SUFFIX_FILES_RES_ID;
                // Each resource ID extra defaults to 0, which names no resource, so all four IDs
                // must be supplied for getStringArray to succeed.
                int filesResID = intent.getIntExtra(extra, 0);

                // titlesResID
                String EXTRA_SUFFIX_TITLES_RES_ID = "extra.TITLES_RES_ID";
                extra = EXTRA_PREFIX + EXTRA_SUFFIX_TITLES_RES_ID;
                int titlesResID = intent.getIntExtra(extra, 0);

                // descriptionsResID
                String EXTRA_SUFFIX_DESCRIPTIONS_RES_ID = "extra.DESCRIPTIONS_RES_ID";
                extra = EXTRA_PREFIX + EXTRA_SUFFIX_DESCRIPTIONS_RES_ID;
                int descriptionsResID = intent.getIntExtra(extra, 0);

                // trackTypesResID
                String EXTRA_SUFFIX_TRACK_TYPES_RES_ID = "extra.TRACK_TYPES_RES_ID";
                extra = EXTRA_PREFIX + EXTRA_SUFFIX_TRACK_TYPES_RES_ID;
                int trackTypesResID = intent.getIntExtra(extra, 0);

                // filename
                String EXTRA_SUFFIX_FILENAME = "extra.FILENAME";
                extra = EXTRA_PREFIX + EXTRA_SUFFIX_FILENAME;
                String filename = intent.getStringExtra(extra);

                // saveAfterExpanding
                String EXTRA_SUFFIX_SAVE_AFTER_EXPANDING = "extra.SAVE_AFTER_EXPANDING";
                extra = EXTRA_PREFIX + EXTRA_SUFFIX_SAVE_AFTER_EXPANDING;
                // Saving needs a non-empty filename and the extra set to true. A null filename
                // passes this test ("".equals(null) is false), so the save is still attempted and
                // savePlaylist then sets ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename));
                saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(extra, false);

                // If cancelled, report it and skip expanding.
                Playlist expandedPlaylist;
                // A CANCEL that arrived before this point skips the expand entirely and reports
                // the current playlist's ID.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                // Else expand it.
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a CANCEL or onDestroy can call cancel on it while
                        // expand runs.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String originalUrls[] = resources.getStringArray(filesResID);
                            String titles[] = resources.getStringArray(titlesResID);
                            String descriptions[] = resources.getStringArray(descriptionsResID);
                            String trackTypeInts[] = resources.getStringArray(trackTypesResID);
                            // Copies the current playlist's metadata so the expanded playlist
                            // keeps it.
                            this.expander.description = playlist.description;
                            this.expander.artwork = playlist.artwork;
                            this.expander.author = playlist.author;
                            this.expander.homepage = playlist.homepage;
                            expandedPlaylist = this.expander.expand(originalUrls, titles, descriptions,
                                    trackTypeInts).getPlaylist();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // Cancellation is checked before the result, so a cancelled expand is reported as
                // CANCELLED_EXPANDING even if it returned a playlist.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent data = new Intent();
                        String BROADCAST_SUFFIX_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
                        String broadcastAction = getActionPrefix() + BROADCAST_PREFIX + BROADCAST_SUFFIX_PLAYLIST_EXPANDED;
                        data.setAction(broadcastAction);
                        data.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the current playlist.
                        currentPlaylist = expandedPlaylist;

                        String EXTRA_SUFFIX_PLAYLIST_ID = "extra.PLAYLIST_ID";
                        String extra2 = EXTRA_PREFIX + EXTRA_SUFFIX_PLAYLIST_ID;
                        data.putExtra(extra2, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(data);
                    }
                    // Runs after the EXPANDED broadcast; a failed save then sets ERROR_SAVING,
                    // overwriting EXPANDED in the stored status.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // The expander returned no playlist, or resources or the expander were
                    // unavailable.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                // No current playlist, so the ERROR broadcast has only the status extra.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        // action.SAVE
        } else {
            String ACTION_SUFFIX_SAVE = "action.SAVE";
            // This check sits in the else of the EXPAND test, so SAVE and CANCEL are only looked
            // for when the action is not EXPAND.
            if ((getActionPrefix() + ACTION_SUFFIX_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String EXTRA_SUFFIX_FILENAME = "extra.FILENAME";
                String extra = EXTRA_PREFIX + EXTRA_SUFFIX_FILENAME;
                String filename = intent.getStringExtra(extra);

                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            // action.CANCEL
            } else {
                String ACTION_SUFFIX_CANCEL = "action.CANCEL";
                // The cancel work was already done in onStartCommand; the queued CANCEL intent
                // only has to be ignored here.
                if ((getActionPrefix() + ACTION_SUFFIX_CANCEL).equals(action)) {
                    return;
                }
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // Cancel playlist expanding or loading.
            String action = intent.getAction();
            String ACTION_SUFFIX_CANCEL = "action.CANCEL";
            if ((getActionPrefix() + ACTION_SUFFIX_CANCEL).equals(action)) {
                // Raised before cancelling, so the worker sees the cancel even when no loader or
                // expander exists yet.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass, which queues it; onHandleIntent
        // then returns on it without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }
}
