package com.obmeren.lsdthunderclouds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and storage checks that need no context from the caller. init is called once by
 * AudioApplication before anything else uses this class.
 */
public class NetworkState
{
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the audio cache directory exists or can be created. It is the same directory as
     * AudioCacheMap.getCacheDirectory.
     */
    public static boolean isStorageAvailable() {
        File directory = new File(context.getFilesDir(), "audio_cache");
        return directory.exists() || directory.mkdirs();
    }
}
