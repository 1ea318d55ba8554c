package com.obmeren.lsdthunderclouds;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Downloads files one at a time on a single worker thread. A download request (no action)
 * carries FROM_URI, TO_PATH and the other extras AudioCacheService puts on it; every reply is a
 * copy of the request's extras. The file is written to TO_PATH + ".part" and renamed to TO_PATH
 * when complete. CANCEL is handled on the main thread, so it reaches a download that is running
 * as well as the ones still queued. The service stops itself once nothing is queued or running.
 */
public class FileDownloader extends Service
{
    private LocalBroadcastManager localBroadcastManager;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Handler mainHandler;

    /**
     * Requests not started yet, oldest first. It also guards currentRequest.
     */
    private final List<Intent> queue = new ArrayList<>();
    /**
     * The request being downloaded, null when none.
     */
    private Intent currentRequest;
    /**
     * Set on the main thread to stop currentRequest; the worker checks it between reads.
     */
    private volatile boolean cancelCurrent;
    private int lastStartId;

    private final Runnable downloadNext = new Runnable() {
        @Override
        public void run() {
            Intent request;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }
                request = queue.remove(0);
                currentRequest = request;
                cancelCurrent = false;
            }
            download(request);
            synchronized (queue) {
                currentRequest = null;
            }
            mainHandler.post(stopIfIdle);
        }
    };

    /**
     * Runs on the main thread, where onStartCommand runs too, so no request can arrive between
     * the check and stopSelf.
     */
    private final Runnable stopIfIdle = new Runnable() {
        @Override
        public void run() {
            synchronized (queue) {
                if (!queue.isEmpty() || currentRequest != null) {
                    return;
                }
            }
            stopSelf(lastStartId);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());
        workerThread = new HandlerThread("FileDownloader");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(stopIfIdle);
        workerThread.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if ("com.obmeren.lsdthunderclouds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancel(intent.getStringExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI"),
                    intent.getLongExtra("com.obmeren.lsdthunderclouds.extra.TIMESTAMP", 0));
            stopIfIdle.run();
        } else {
            synchronized (queue) {
                queue.add(intent);
            }
            workerHandler.post(downloadNext);
        }
        return START_NOT_STICKY;
    }

    /**
     * Drops the queued downloads of fromUri requested at or before timestamp, replying CANCELLED
     * for each, and stops the running one if it matches.
     */
    private void cancel(String fromUri, long timestamp) {
        List<Intent> dropped = new ArrayList<>();
        synchronized (queue) {
            Iterator<Intent> iterator = queue.iterator();
            while (iterator.hasNext()) {
                Intent request = iterator.next();
                if (isCancelledBy(request, fromUri, timestamp)) {
                    iterator.remove();
                    dropped.add(request);
                }
            }
            if (currentRequest != null && isCancelledBy(currentRequest, fromUri, timestamp)) {
                cancelCurrent = true;
            }
        }
        for (Intent request : dropped) {
            broadcast("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.CANCELLED", request);
        }
    }

    private static boolean isCancelledBy(Intent request, String fromUri, long timestamp) {
        return fromUri != null &&
                fromUri.equals(request.getStringExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI")) &&
                request.getLongExtra("com.obmeren.lsdthunderclouds.extra.TIMESTAMP", 0) <= timestamp;
    }

    private Intent createReply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String action, Intent request) {
        localBroadcastManager.sendBroadcast(createReply(action, request));
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent intent = createReply("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.obmeren.lsdthunderclouds.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the worker thread. A Content-Type listed in UNACCEPTABLE_MIME_TYPES (for example
     * "text/html" for an error page) is an ERROR. PROGRESS is sent at most once a second;
     * TOTAL_BYTES is 0 when the length is unknown.
     */
    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.obmeren.lsdthunderclouds.extra.FROM_URI");
        String toPath = request.getStringExtra("com.obmeren.lsdthunderclouds.extra.TO_PATH");
        String acceptHeader = request.getStringExtra("com.obmeren.lsdthunderclouds.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                request.getStringArrayListExtra("com.obmeren.lsdthunderclouds.extra.UNACCEPTABLE_MIME_TYPES");

        broadcast("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.DOWNLOADING", request);

        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(request, responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    broadcastError(request, "Unacceptable content type: " + mimeType);
                    return;
                }
            }
            int contentLength = connection.getContentLength();
            long totalBytes = contentLength > 0 ? contentLength : 0;
            long downloadedBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelCurrent && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloadedBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 1000) {
                        lastProgressTime = now;
                        Intent progressIntent = createReply(
                                "com.obmeren.lsdthunderclouds.FileDownloader.broadcast.PROGRESS", request);
                        progressIntent.putExtra("com.obmeren.lsdthunderclouds.extra.PROGRESS_BYTES", downloadedBytes);
                        progressIntent.putExtra("com.obmeren.lsdthunderclouds.extra.TOTAL_BYTES", totalBytes);
                        localBroadcastManager.sendBroadcast(progressIntent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelCurrent) {
                partFile.delete();
                broadcast("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.CANCELLED", request);
            } else if (partFile.renameTo(new File(toPath))) {
                broadcast("com.obmeren.lsdthunderclouds.FileDownloader.broadcast.DOWNLOADED", request);
            } else {
                partFile.delete();
                broadcastError(request, "Unable to rename " + partFile.getPath());
            }
        } catch (IOException e) {
            partFile.delete();
            broadcastError(request, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
