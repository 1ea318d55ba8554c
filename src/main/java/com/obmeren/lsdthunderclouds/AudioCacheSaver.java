package com.obmeren.lsdthunderclouds;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the files
 * directory. It is started with startForegroundService, so every start goes to the foreground at
 * once (id 2, channel "audio_cache"); each save leaves it again.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes map to filename + ".tmp", then renames that file to filename, so a failed write
     * leaves the old file whole.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        String json = map.toJson();
        FileOutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to rename " + filename + ".tmp");
        }
    }

    /**
     * The notification AudioCacheSaver and AudioCacheUpdater show while in the foreground. On
     * Android 8.0 and later the "audio_cache" channel is created first, as AudioCacheService
     * creates it.
     */
    static Notification createForegroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(2, createForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FILENAME");
        String action = "com.obmeren.lsdthunderclouds.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                writeCacheFile(this, filename, map);
                action = "com.obmeren.lsdthunderclouds.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.obmeren.lsdthunderclouds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
