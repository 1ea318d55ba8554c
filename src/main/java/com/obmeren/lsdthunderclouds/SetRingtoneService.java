/*
 * Turns an intent into a default system sound. onHandleIntent reads the item, its asset folder and
 * the sound type from extras, and setSound copies the audio into the matching public folder,
 * inserts a MediaStore row for the copy and makes that row the default of the type. open picks the
 * source: an asset, a cached download or an HTTP request, and copy closes both streams. A local
 * broadcast reports success with the type, or failure with the exception's message. IntentService
 * runs the intents on its worker thread, one after another.
 */
package com.obmeren.lsdthunderclouds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, registers it in the
 * MediaStore and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action is named with this prefix, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.obmeren.lsdthunderclouds.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the sound type is the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            // Any IOException or runtime failure ends here; a missing item, for example, throws a
            // NullPointerException in setSound. String.valueOf turns a null message into the text
            // "null".
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.obmeren.lsdthunderclouds.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Both results carry CATEGORY_DEFAULT, so a receiver's intent filter must list that
        // category to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // A live stream is rejected before any folder is created.
        if (item.type.isLiveStream()) {
            throw new IOException("A live stream can't be set as a sound: " + item.uri);
        }
        // Any type other than ringtone or notification, an unknown value included, goes to the
        // Alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        File target = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // The file is complete before the MediaStore row points at its path.
        copy(open(item, folder), target);

        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension that MimeTypeMap does not know falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three known types exactly one flag is true; an unknown type is stored in Alarms
        // yet sets none of them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * An asset is read from its playlist folder; a remote file from the cache when it was
     * downloaded, else from the network.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "rain" an asset "a.mp3" opens as "rain/a.mp3"; a null or empty folder
            // opens the uri itself.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A missing map, a uri not marked downloaded, or a marked file that no longer exists all
        // fall through to the network.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
            File cached = new File(cacheMap.getFilePath(item.uri));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // For a reply other than 200, header field 0, the status line, becomes the exception
        // message after the connection is closed.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String status = connection.getHeaderField(0);
            connection.disconnect();
            throw new IOException(status);
        }
        // The connection stays open here; copy closes its stream when done.
        return connection.getInputStream();
    }

    /**
     * Both streams are closed on every path, failures included; the output is closed first, inside
     * the try whose finally closes the input.
     */
    private static void copy(InputStream in, File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Only the n bytes each read returns are written, in chunks of at most 8192.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
