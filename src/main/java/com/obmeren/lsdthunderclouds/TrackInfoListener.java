package com.obmeren.lsdthunderclouds;

/**
 * Receives the tags of a track on the main thread; metadata is never null.
 */
public interface TrackInfoListener {
    void onInfoLoaded(TrackMetadata metadata);
}
