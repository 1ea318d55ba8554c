/*
 * doInBackground reads the title, artist, album and year tags of one uri with
 * MediaMetadataRetriever, and onPostExecute passes the result to the listener given at
 * construction. readTags and release are static and package-visible, so other code holding a
 * retriever can use them.
 */
package com.obmeren.lsdthunderclouds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (http or https) or of a local file path with
 * MediaMetadataRetriever. A file that can't be read gives empty tags.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackInfoListener listener;

    public MetadataFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first uri is read; any others are ignored.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote uris go through the header-map overload, here with no extra headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new TrackMetadata();
        } finally {
            // Releases the retriever whether reading succeeded or failed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onInfoLoaded(metadata);
    }

    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // An absent tag comes back as null and is stored as "", so these fields hold no null.
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
