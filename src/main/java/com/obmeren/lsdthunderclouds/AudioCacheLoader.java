package com.obmeren.lsdthunderclouds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files directory and registers the map with
 * AudioCacheService under the file name before replying, so the reply's receiver finds it with
 * AudioCacheService.getCacheMap. The replies echo FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads filename from the files directory. FileNotFoundException is passed on for a missing
     * file.
     */
    static AudioCacheMap readCacheFile(Context context, String filename)
            throws IOException, JSONException {
        return AudioCacheMap.fromJson(Playlist.PlaylistLoader.readText(context.openFileInput(filename)), null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FILENAME");
        boolean mergeAndDelete =
                intent.getBooleanExtra("com.obmeren.lsdthunderclouds.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            AudioCacheMap map = readCacheFile(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
            action = "com.obmeren.lsdthunderclouds.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.obmeren.lsdthunderclouds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "com.obmeren.lsdthunderclouds.AudioCacheLoader.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FILENAME", filename);
        resultIntent.putExtra("com.obmeren.lsdthunderclouds.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
