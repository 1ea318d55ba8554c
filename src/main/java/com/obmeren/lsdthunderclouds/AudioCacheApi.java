package com.obmeren.lsdthunderclouds;

/**
 * The cache service as the screens hold it. It has no methods of its own; it carries the
 * listener type for cache status changes.
 */
public interface AudioCacheApi
{
    /**
     * Told about every change of a cache entry, with the entry's state after the change.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
