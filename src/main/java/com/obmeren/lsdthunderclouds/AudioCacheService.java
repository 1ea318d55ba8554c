/*
 * Keeps a map from source URIs to downloaded audio files, one map per map file name, and runs that
 * map's downloads and its loads and saves by starting helper services and handling their local
 * broadcast replies. The field cacheMap holds the current map, and the static cacheMaps registry
 * holds maps by file name, so a map outlives the service instance that built it. Download requests
 * pass through enqueueDownload to FileDownloader. Each download reply updates the current map or
 * is passed to AudioCacheUpdater when it belongs to another map file. The pending URI set and
 * activeDownloads keep the foreground notification up while any download runs. lastChangeTime,
 * lastSaveTime and savingStartTime decide when the map still has to be saved.
 */
package com.obmeren.lsdthunderclouds;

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
 * The Audio Cache Service is responsible for queuing up downloads, handling media cache
 * map updates, loading and saving the map file, and broadcasting cache events.
 */

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Set once in onCreate and cleared in onDestroy; null means no saver reply is being handled.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * startSaving drops a request whose name equals this one, so a second save of the same file
     * while one runs starts nothing; the saver receiver clears it on SAVED, CANCELLED or ERROR for
     * that name.
     */
    private String savingFilename; // empty if no save is in progress

    /**
     * Set once in onCreate and cleared in onDestroy; null means no loader reply is being handled.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * loadCache skips a name equal to this one; the loader receiver clears it on LOADED for the
     * current file and on CANCELLED, FILE_NOT_FOUND or ERROR for this name.
     */
    private String loadingFilename; // empty if no load is in progress

    /**
     * Handles replies from AudioCacheUpdater for downloads that were written into a map file other
     * than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles FileDownloader replies; its handlers read cacheMap without a null check, which
     * relies on onDestroy unregistering it before cacheMap is set to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Built lazily and reused, so start and progress updates all change one notification under one
     * id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the map file that cacheMap belongs to, empty until the first switchToFile; it is
     * sent with each download so the reply can be matched to the map that was current when it
     * started.
     */
    private String currentFilename = "";
    /**
     * When not empty, the saver receiver loads this file after a save ends; loadCache clears it
     * when it starts that load itself.
     */
    private String queuedFilename = "";
    /**
     * URIs whose download has been started and has not yet ended; set to null rather than left
     * empty, so isPending must check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads holding the foreground notification; each decrement clamps at zero, and
     * reaching zero saves any changes and stops the foreground state.
     */
    private int activeDownloads;

    // Maps map filenames to AudioCacheMaps
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to every map this service creates or adopts, so delete results from the map become
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener() {

        @Override
        public void onDeleted(String fromUri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // The AudioCacheMap for currentFilename
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * If set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Wall-clock time of the latest map change, set by statusListener and by applied loads or
     * merges.
     */
    private long lastChangeTime;
    /**
     * Moves only when a save of the file being saved is confirmed, and then to that save's start
     * time.
     */
    private long lastSaveTime;
    /**
     * Stamped when a save starts, so a confirmed save covers only the changes made before it
     * began.
     */
    private long savingStartTime;

    /**
     * Obtained in onCreate; every broadcast and receiver registration goes through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Changes and confirmed saves are both wall-clock stamps; a save counts from its start. For
     * example, a change at 1000 ms and a save started at 1200 ms give false; a change at 1300 ms,
     * while that save still runs or after it, gives true again.
     */
    private boolean hasUnsavedChanges() {
        // Both stamps start at zero, so a fresh service with no changes reports nothing to save.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on Android O and later;
     * without that channel the notification would not show there.
     */
    private NotificationCompat.Builder getNotificationBuilder(){

        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        // Settings persist across calls on the shared builder, so a progress bar set by one
        // PROGRESS reply is still there when enqueueDownload later only resets the content text to
        // empty.
        return notificationBuilder;

    }

    /**
     * Null-safe for both the set and the URI, so it answers false before any download was queued.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Ignores a null or empty name and the name already loading, so repeated requests for one file
     * start the loader once.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                // The loader gets only the file name; its reply comes back as a loader broadcast
                // handled by AudioCacheLoaderReceiver.
                intent.putExtra("com.obmeren.lsdthunderclouds.extra.FILENAME",
                        filename);
                // Recorded before startService so a nested call for the same name during start-up
                // is already skipped.
                loadingFilename = filename;
                startService(intent);
                // A file loaded now needs no second load from the queue after a save.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Makes filename current. If no map is registered for it, a new map is registered at once and
     * a load is started, so a second call for the same name finds that map instead of starting
     * another load. If merge is set, the entries of the map being left are merged into the new or
     * found map before it becomes current.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The map being left is kept so its entries can be merged into the new one.
            AudioCacheMap left = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (merge && left != null) {
                cacheMap.mergeFrom(left);
            }
            // The new map reports status changes through statusListener, which stamps
            // lastChangeTime and so marks the map for saving.
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            // A map found in the static registry may carry listeners cleared by onDestroy of an
            // earlier instance, so both are pointed at this instance again.
            map.listener = mapListener;
            map.statusListener = statusListener;
            // The identity check keeps the current map from being merged into itself when the same
            // map is selected again.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Saves whatever cacheMap holds under the given name, even if the name is not currentFilename.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Saves only when a change is newer than the start of the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * filename must not be null; an empty name is ignored.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Switching to the current file does nothing and starts no save.
                if (filename.equals(currentFilename)) {
                    return;
                }
                // Save the current filename before switching
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    // No file was current yet, so the entries gathered so far are merged into the
                    // chosen file's map instead of being saved under an empty name.
                    selectCache(filename, true);
                    return;
                }
            }
            // Also reached when cacheMap is null after onDestroy, where there is nothing to save
            // or merge.
            selectCache(filename, false);
        }
    }

    /**
     * Static and shared by every service instance; a null map removes the entry, and an empty name
     * is ignored because the ConcurrentHashMap accepts neither null keys nor null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Sent only inside the app's process through LocalBroadcastManager, like every broadcast this
     * service sends.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obmeren.lsdthunderclouds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obmeren.lsdthunderclouds.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the filename extra tells them apart only
     * by name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obmeren.lsdthunderclouds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obmeren.lsdthunderclouds.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, for saver, loader and downloader failures that
     * report no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obmeren.lsdthunderclouds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obmeren.lsdthunderclouds.extra.FILE","");

        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast an error with errorMessage
    final void broadcastErrorMessage(String filename, String errorMessage) {
        // Callers pass a source URI as filename, so FILE holds the same kind of value as in
        // STATUS_CHANGE broadcasts.
        Intent intent = new Intent();
        intent.setAction("com.obmeren.lsdthunderclouds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obmeren.lsdthunderclouds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.obmeren.lsdthunderclouds.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    // Merge the cache map stored in another file into the current one
    public final void mergeCache(String filename) {
        // filename must not be null; an empty name is ignored.
        if (filename.length() > 0) {
            boolean wasNotFound = false;
            if (filename.length() > 0) {
                // The "notfound_" flag written by markNotFound makes later merge requests for a
                // file that was missing or already merged return without starting the loader.
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    wasNotFound = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }
            // The current file is never merged into itself.
            if (!wasNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.obmeren.lsdthunderclouds.extra.FILENAME", filename);
                // This flag makes the loader's reply take the merge branch of
                // AudioCacheLoaderReceiver instead of replacing the current map.
                intent.putExtra("com.obmeren.lsdthunderclouds.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * This setter and the two after it do nothing once onDestroy has set cacheMap to null.
     */
    public final void setFinished(String fromUri, boolean finished) {
        if (cacheMap != null) {
            cacheMap.setFinished(fromUri, finished);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * A plain request, without overwrite or autoplay.
     */
    public final boolean requestDownload(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.obmeren.lsdthunderclouds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", fromUri);
        intent.putExtra("com.obmeren.lsdthunderclouds.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use; adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obmeren.lsdthunderclouds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", fromUri);
        intent.putExtra("com.obmeren.lsdthunderclouds.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change from the current map counts as unsaved work and is sent as STATUS_CHANGE
     * with the enum constant's name.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.obmeren.lsdthunderclouds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obmeren.lsdthunderclouds.extra.STATUS", status.name());
            intent.putExtra("com.obmeren.lsdthunderclouds.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new wrapper around this same service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receiver registrations below use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; this one is low importance and silent,
        // and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // Replaces a missing map or the shared EMPTY instance, so status changes are never written
        // into EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once per instance, and onDestroy undoes each
        // registration.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.obmeren.lsdthunderclouds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obmeren.lsdthunderclouds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obmeren.lsdthunderclouds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver,
                        filter);
                // No save is in progress at start, so the first startSaving for any name goes
                // ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.obmeren.lsdthunderclouds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obmeren.lsdthunderclouds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obmeren.lsdthunderclouds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obmeren.lsdthunderclouds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver,
                        filter);
                // Likewise no load is in progress at start.
                loadingFilename = "";
            }
        }

        // Its SAVED, CANCELLED and ERROR replies release pending downloads that finished under
        // another map file.
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.obmeren.lsdthunderclouds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obmeren.lsdthunderclouds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obmeren.lsdthunderclouds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver,
                        filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers go first, because their handlers read cacheMap, which is set to null further
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver receiver is already unregistered, so this save runs without this instance
        // hearing its reply, and lastSaveTime is not updated.
        saveIfChanged();

        // The map stays in the static registry, so its callbacks are removed to keep it from
        // calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action; every path returns START_NOT_STICKY, so after
        // the system kills the service it is not recreated with a null intent.
        String action = intent.getAction();
        // START only makes sure the service is created; onCreate has already done the set-up.
        if (action.equals("com.obmeren.lsdthunderclouds.AudioCache.action.START")) {
        } else if (action.equals("com.obmeren.lsdthunderclouds.AudioCache.action.SAVE_CACHE")) {
            String filename =
                    intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FILENAME");
            // A missing or empty name falls back to the current file; if there is none, the name
            // stays empty and startSaving ignores it.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, a map with no change since the last confirmed save start is
            // not written again.
            if (intent.getBooleanExtra("com.obmeren.lsdthunderclouds.extra.ONLY_IF_CHANGED", false)) {
                if (!hasUnsavedChanges()) {
                    return START_NOT_STICKY;
                }
            }
            saveCache(filename);
        } else if (action.equals("com.obmeren.lsdthunderclouds.AudioCache.action.LOAD_CACHE")) {
            String filename =
                    intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FILENAME");
            // Same fallback as for saving; loadCache ignores a name that is still empty.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.obmeren.lsdthunderclouds.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.obmeren.lsdthunderclouds.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT may be absent, and enqueueDownload then passes no autoplay intent
            // on.
            enqueueDownload(intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI"),
                    intent.getBooleanExtra("com.obmeren.lsdthunderclouds.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.obmeren.lsdthunderclouds.AudioCache.action.DELETE")) {
            // The boolean result is dropped; outcomes arrive as DELETED or ERROR broadcasts.
            deleteCachedFile(intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    // Queue a download unless it is already pending or the file is already cached
    public final boolean enqueueDownload(String fromUri, boolean overwrite,
                            boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending is reported as queued without being counted again, so one download
        // never holds the foreground twice.
        if (isPending(fromUri)) {
            // Already scheduled
            return true;
        }
        // Counted and made foreground before any checks, so each return below either keeps the
        // count for a started download or takes it back.
        Notification notification =
                getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        // Uses the same id as the PROGRESS updates, so those replace this notification rather than
        // adding another.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                String toPath = "";
                // A cached entry counts only if its file is still on disk; otherwise the code goes
                // on and downloads it again.
                if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                    toPath = cacheMap.getFilePath(fromUri);
                    if (new File(toPath).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.obmeren.lsdthunderclouds.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        intent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", fromUri);
                        intent.putExtra("com.obmeren.lsdthunderclouds.extra.TO_PATH", toPath);

                        localBroadcastManager.sendBroadcast(intent);

                        // For example, with one download running the count goes 1 to 2 on entry
                        // and back to 1 here, so the foreground stays; with none running it
                        // returns to 0 and stops.
                        if (--activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); } return true;
                    }
                }
                // When offline, nothing is queued, the entry's status is left alone, and the count
                // is taken back at the end.
                if (NetworkState.isOnline()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    File directory = new File(cacheMap.getCacheDirectory());
                    // Creates the cache directory and any missing parents before a path inside it
                    // is handed out.
                    directory.mkdirs();
                    // The new path is stored in the map first and then read back from it, so the
                    // downloader writes to exactly the path the map records.
                    toPath = cacheMap.createFilePath(fromUri);
                    cacheMap.setPath(fromUri, toPath);
                    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI",
                            fromUri);
                    downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TO_PATH",
                            cacheMap.getFilePath(fromUri));
                    downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.ACCEPT_HEADER",
                            "audio/*");
                    downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY",
                            autoplay);
                    // The downloader echoes this name in its replies; FileDownloaderReceiver
                    // compares it with currentFilename at reply time to decide which map the
                    // result belongs to.
                    downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                    }
                    downloadIntent.putExtra("com.obmeren.lsdthunderclouds.extra.OVERWRITE", false);
                    // The downloader is told to refuse text/html, a type a server may send in
                    // place of audio.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.obmeren.lsdthunderclouds.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    startService(downloadIntent);
                    // Marked pending only after the downloader was started, so isPending never
                    // covers a request that failed the checks above.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        // Reached for a null map, an empty URI or no network; the count taken at entry is given
        // back and false is returned.
        if (--activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); } return false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds instead of onBind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Cancel a download if it is queued or in progress
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING entries are sent a cancel; the count is released when the
        // downloader's CANCELLED or ERROR reply arrives.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.obmeren.lsdthunderclouds.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", fromUri);
                intent.putExtra("com.obmeren.lsdthunderclouds.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obmeren.lsdthunderclouds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    // Delete a downloaded file and mark its cache entry as not finished
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns true for any downloaded entry, before any deletion has finished; false when
        // there is no map, no URI or no downloaded entry.
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (cacheMap.isDownloaded(fromUri)) {
                    final String filePath = cacheMap.getFilePath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            // The entry is reset only after a successful delete; a failure leaves
                            // it marked finished and sends an error message naming the path.
                            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cacheMap.setFinished(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            fileDeleter.execute(filePath);
                            return true;
                        }
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setFinished(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                    // Also reached with an empty path, where nothing is changed but true is still
                    // returned.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After onDestroy this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isKnown(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isKnown(fromUri);
        }
        return result;
    }

    public final boolean isDownloaded(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isDownloaded(fromUri);
        }
        return result;
    }

    public final String getFilePath(String fromUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(fromUri);
        }
        return result;
    }

    /**
     * The map is registered under the name so it can be found through getCacheMap while the save
     * runs; a request for the name already being saved is dropped.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    registerCacheMap(filename, map);
                    intent.putExtra("com.obmeren.lsdthunderclouds.extra.FILENAME",
                            filename);
                    savingFilename = filename;
                    // Stamped before start so changes made during the save stay newer than
                    // lastSaveTime.
                    savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * The flag is written with apply, which returns before the write reaches disk; mergeCache
     * reads it back to skip this file later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each terminal saver reply for the file being saved clears savingFilename and then loads any
     * queued file. Only SAVED moves lastSaveTime forward, to the save's start, so after a cancel or
     * an error, and for changes made while it ran, the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmeren.lsdthunderclouds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        lastSaveTime = savingStartTime;
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.obmeren.lsdthunderclouds.AudioCache.broadcast.SAVED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        resultIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FILENAME", filename);

                        localBroadcastManager.sendBroadcast(resultIntent);
                        savingFilename = "";
                        // A load queued behind the save starts only after the saver has answered.
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.obmeren.lsdthunderclouds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.obmeren.lsdthunderclouds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Failures are reported without a message or file, and the changes stay
                        // unsaved.
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles loader replies in two modes: MERGE_AND_DELETE replies fold another map file into the
     * current map, and other replies finish a normal load of the current file. A merge trace:
     * current "a" holds X and "b" was loaded holding Y; "b"'s map absorbs X and is registered as
     * the current map under "a". The "b" file is then deleted and flagged, and its registry entry
     * is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmeren.lsdthunderclouds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean madeChanges = false;
                    // A merge reply never touches loadingFilename, because mergeCache does not set
                    // it.
                    if (intent.getBooleanExtra("com.obmeren.lsdthunderclouds.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                                if (map != null) {
                                    // Nothing changes if the loaded map is not in the registry
                                    // under that name.
                                    madeChanges = true;
                                    if (map != null) {
                                        map.listener = mapListener;
                                        map.statusListener = statusListener;
                                        // The loaded map absorbs the current entries and becomes
                                        // current, which keeps the current file's name while
                                        // taking in the other file's items.
                                        if (map != cacheMap && cacheMap != null) {
                                            map.mergeFrom(cacheMap);
                                        }
                                        cacheMap = map;
                                        AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                                    }
                                    // The merged file is no longer needed
                                    File oldFile = getFileStreamPath(filename);
                                    final String oldFilePath = oldFile.getAbsolutePath();
                                    if (oldFile.exists()) {
                                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                            }
                                        });
                                        fileDeleter.execute(oldFilePath);
                                    }
                                    // Flagged so a later mergeCache call for this name does not
                                    // start the loader again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }
                        // The change stamp makes the merged map count as unsaved, so the next save
                        // writes it under the current name.
                        if (madeChanges) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Finds the map registered for this name and merges the current entries
                        // into it, unless it is already the current map.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // A load counts as a change, so the map is saved again on the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.obmeren.lsdthunderclouds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FILENAME");
                // Only a cancel for the file being loaded is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.obmeren.lsdthunderclouds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FILENAME");
                // A missing merge source is only flagged; a missing current file is reported as an
                // error and frees the name for a new load.
                if (intent.getBooleanExtra("com.obmeren.lsdthunderclouds.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.obmeren.lsdthunderclouds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FILENAME");
                // Errors while loading a merge source are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.obmeren.lsdthunderclouds.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads that
     * finished under a map file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmeren.lsdthunderclouds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath =
                            intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.PATH");
                    // The autoplay intent is sent only if the updater's reply carries the AUTOPLAY
                    // flag; a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // The download receiver has already released a download that the current map
                    // also knows, so here it is no longer pending and is not counted down a second
                    // time; each pending download is counted down once.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // process but do not change activeDownloads
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.obmeren.lsdthunderclouds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.KEY");
                // Cancels and errors from the updater matter only for downloads still pending
                // here; they release the count but send no broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads  = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.obmeren.lsdthunderclouds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads  = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Matches each downloader reply to a map by the AUDIO_CACHE_FILENAME it echoes, computed once
     * per reply as isCurrentCache. A reply for another file still updates the current map if that
     * map knows the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String audioCacheFilename =
                    intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFilename);
            // A reply for a URI that neither the current file nor the current map knows is
            // ignored.
            if ("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isKnown(fromUri)) {
                        String toPath =
                                intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // A URI already pending is unchanged here, so the count is not affected.
                        addPendingDownload(fromUri);
                        Intent progressIntent = new Intent();
                        progressIntent.setAction("com.obmeren.lsdthunderclouds.AudioCache.broadcast.DOWNLOADING");
                        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        progressIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI", fromUri);
                        progressIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TO_PATH", toPath);

                        localBroadcastManager.sendBroadcast(progressIntent);
                    }
                }
            }
            // Uses a separate if rather than else-if; each reply has one action, so at most one
            // branch runs anyway.
            if ("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Replies for the current file always release the count; replies for another
                    // file release it only while still pending here, so a download is not released
                    // twice.
                    boolean decrementCount = isCurrentCache;
                    if (isCurrentCache || cacheMap.isKnown(fromUri)) {
                        String toPath =
                                intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.TO_PATH");
                        // Finished is set before the status, so a listener reacting to DOWNLOADED
                        // already sees the item as finished.
                        cacheMap.setFinished(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.obmeren.lsdthunderclouds.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        if (!isCurrentCache) {
                            decrementCount = isPending(fromUri);
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so update that file directly
                    if (!isCurrentCache) {
                        String toPath =
                                intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    // The updater gets every extra of the reply, then the file
                                    // name, the key and the path set explicitly on top.
                                    Intent updateIntent = new Intent("com.obmeren.lsdthunderclouds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("com.obmeren.lsdthunderclouds.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updateIntent.putExtra("com.obmeren.lsdthunderclouds.extra.KEY", fromUri);
                                    updateIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isKnown(fromUri)) {
                        long downloadedBytes =
                                intent.getLongExtra("com.obmeren.lsdthunderclouds.extra.PROGRESS_BYTES", 0);
                        long totalSize =
                                intent.getLongExtra("com.obmeren.lsdthunderclouds.extra.TOTAL_BYTES", 0);
                        String toPath =
                                intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.TO_PATH");
                        // Only the last path part is shown; for example "/cache/audio/track.mp3"
                        // gives "track.mp3", and a path with neither separator is shown whole.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int separator = filename.lastIndexOf('/');
                            if (separator < 0) {
                                separator = filename.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                filename = filename.substring(separator + 1);
                            }
                        }

                        // Byte counts are cast to int for the progress bar; with no TOTAL_BYTES
                        // extra both default to 0.
                        Notification notification =
                                getNotificationBuilder().
                                        setContentText(filename).
                                        setProgress(
                                                (int) totalSize,
                                                (int) downloadedBytes,
                                                false).
                                        build();
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isKnown(fromUri)) {
                        // The entry is marked CANCELLED even when the download no longer counts
                        // toward the foreground.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isKnown(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader goes out with the URI as FILE; without one
                        // a generic error is sent.
                        String errorMessage =
                                intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.obmeren.lsdthunderclouds.AudioCache.broadcast.ERROR");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            resultIntent.putExtra("com.obmeren.lsdthunderclouds.extra.ERROR_MESSAGE", errorMessage); resultIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FILE", fromUri);

                            localBroadcastManager.sendBroadcast(resultIntent);
                        } else {
                            broadcastError();
                        }
                        // Same release rule as for cancels: replies for the current file always
                        // count, others only while the URI is still pending.
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
