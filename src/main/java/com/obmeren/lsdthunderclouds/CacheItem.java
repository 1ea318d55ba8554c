package com.obmeren.lsdthunderclouds;

/**
 * One entry of an AudioCacheMap: what is known about a remote audio file and its local copy.
 */
public class CacheItem
{
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String uri;
    /**
     * Absolute path of the cached file, empty if there is none.
     */
    public String fileName = "";
    /**
     * True once the file at fileName is fully downloaded.
     */
    public boolean finished;
    public CacheState state = CacheState.NONE;
    /**
     * Saved playback position in milliseconds.
     */
    public int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * A new item each time, so changes to it never reach a map.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
