/*
 * Runs as a TrackInfoTask: doInBackground reads the tags of the first asset descriptor passed to
 * it, and onPostExecute then hands the resulting TrackMetadata to the listener given at
 * construction.
 */
package com.obmeren.lsdthunderclouds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file with MediaMetadataRetriever.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; any further ones are ignored.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor can cover just one region
            // of a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return MetadataFetchTask.readTags(retriever);
        } catch (RuntimeException e) {
            return new TrackMetadata();
        } finally {
            // Runs on both paths, so the retriever is released and the descriptor closed whether
            // or not reading succeeded.
            MetadataFetchTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onInfoLoaded(metadata);
    }
}
