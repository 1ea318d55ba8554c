package com.obmeren.lsdthunderclouds;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps remote audio URIs to CacheItems. Every method is synchronized, because the map is used
 * from the main thread and from the cache services' worker threads. Each setter creates a missing
 * entry and then tells statusListener, if set, the entry's state.
 */
public class AudioCacheMap
{
    public interface AudioCacheMapListener {
        void onDeleted(String fromUri, String filePath, boolean success);
    }

    /**
     * Shared placeholder, compared by identity only.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheMapListener listener;
    public AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(AudioCacheMapListener listener) {
        this.listener = listener;
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(item.uri, item.state);
        }
    }

    /**
     * Copies the entries of other that are missing here, and those that are finished where the
     * entry here is not. Copies are taken, so the two maps share no items.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        List<CacheItem> otherItems;
        synchronized (other) {
            otherItems = new ArrayList<>(other.items.values());
        }
        for (CacheItem otherItem : otherItems) {
            CacheItem item = items.get(otherItem.uri);
            if (item == null || (otherItem.finished && !item.finished)) {
                item = new CacheItem(otherItem.uri);
                item.fileName = otherItem.fileName;
                item.finished = otherItem.finished;
                item.state = otherItem.state;
                item.progress = otherItem.progress;
                items.put(item.uri, item);
            }
        }
    }

    public synchronized void setFinished(String uri, boolean finished) {
        CacheItem item = getOrCreate(uri);
        item.finished = finished;
        statusChanged(item);
    }

    /**
     * Stores the playback position (ms) of uri.
     */
    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = getOrCreate(uri);
        item.progress = progress;
        statusChanged(item);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = getOrCreate(uri);
        item.state = status;
        statusChanged(item);
    }

    /**
     * NONE for an unknown uri.
     */
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.finished;
    }

    public synchronized boolean isKnown(String uri) {
        return items.containsKey(uri);
    }

    /**
     * For a known uri, the path of its file. Any other key is taken as a cached file: a key
     * starting with "/" is returned as it is, and a bare name is placed in the cache directory.
     * Null or empty keys give "".
     */
    public synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        if (key.startsWith("/")) {
            return key;
        }
        return new File(getCacheDirectory(), key).getAbsolutePath();
    }

    public String getCacheDirectory() {
        return new File(NetworkState.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A new file path for uri in the cache directory: hash of the uri, the current time and the
     * extension of the uri's last segment. For example, "http://example.com/a/track.ogg" gives
     * ".../audio_cache/1a2b3c4d_1500000000000.ogg". The extension defaults to ".mp3".
     */
    public String createFilePath(String uri) {
        String extension = ".mp3";
        String lastSegment = Uri.parse(uri).getLastPathSegment();
        if (lastSegment != null) {
            int dot = lastSegment.lastIndexOf('.');
            if (dot >= 0 && dot < lastSegment.length() - 1) {
                extension = lastSegment.substring(dot);
            }
        }
        return new File(getCacheDirectory(),
                Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis() + extension)
                .getAbsolutePath();
    }

    /**
     * Points uri at path. A finished file at a different path is replaced: it is deleted if it
     * still exists, the result goes to listener.onDeleted, and the entry counts as unfinished
     * until the new file is marked finished.
     */
    public synchronized void setPath(final String uri, String path) {
        CacheItem item = getOrCreate(uri);
        if (!path.equals(item.fileName)) {
            final String oldPath = item.fileName;
            if (item.finished && oldPath.length() > 0 && new File(oldPath).exists()) {
                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        AudioCacheMapListener mapListener = listener;
                        if (mapListener != null) {
                            mapListener.onDeleted(uri, oldPath, success);
                        }
                    }
                });
                fileDeleter.execute(oldPath);
            }
            item.fileName = path;
            item.finished = false;
        }
        statusChanged(item);
    }

    /**
     * The live entry for uri, or a new empty item if uri is unknown.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The map as {"items":[{"uri","fileName","finished","state","progress"}, ...]}.
     */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject object = new JSONObject();
            object.put("uri", item.uri);
            object.put("fileName", item.fileName);
            object.put("finished", item.finished);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        return root.toString();
    }

    public static AudioCacheMap fromJson(String json, AudioCacheMapListener listener)
            throws JSONException {
        AudioCacheMap map = new AudioCacheMap(listener);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("uri"));
            item.fileName = object.optString("fileName", "");
            item.finished = object.optBoolean("finished", false);
            item.state = CacheItem.CacheState.valueOf(
                    object.optString("state", CacheItem.CacheState.NONE.name()));
            item.progress = object.optInt("progress", 0);
            map.items.put(item.uri, item);
        }
        return map;
    }
}
