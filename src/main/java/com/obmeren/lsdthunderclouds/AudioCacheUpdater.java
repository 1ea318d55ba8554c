package com.obmeren.lsdthunderclouds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. The map is the one
 * registered under AUDIO_CACHE_FILENAME, else it is read from that file (a missing file gives an
 * empty map); KEY is marked downloaded at PATH and the file is saved. SAVED carries all extras of
 * the request, ERROR only KEY. It is started with startForegroundService, so every start goes to
 * the foreground at once (id 3, channel "audio_cache"); each update leaves it again.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(3, AudioCacheSaver.createForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.obmeren.lsdthunderclouds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename =
                    intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.KEY");
            String path = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.PATH");
            Intent resultIntent;
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readCacheFile(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setFinished(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeCacheFile(this, filename, map);
                resultIntent = new Intent("com.obmeren.lsdthunderclouds.AudioCacheUpdater.broadcast.SAVED");
                resultIntent.putExtras(intent);
            } catch (IOException | JSONException e) {
                resultIntent = new Intent("com.obmeren.lsdthunderclouds.AudioCacheUpdater.broadcast.ERROR");
                resultIntent.putExtra("com.obmeren.lsdthunderclouds.extra.KEY", key);
            }
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
        stopForeground(true);
    }
}
