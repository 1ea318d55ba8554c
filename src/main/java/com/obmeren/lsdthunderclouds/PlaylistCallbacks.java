package com.obmeren.lsdthunderclouds;

/**
 * Callbacks of the tasks that load information for playlist items.
 */
public final class PlaylistCallbacks {

    /**
     * Receives the statistics of a live stream. By default an error shows the item without
     * stream data.
     */
    public interface LoadListener {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * @param code the HTTP status (&gt; 0), -1 for a reply that is not a stats page, -2 for
         *             an I/O failure, -3 for a stats line that cannot be read
         */
        default void onError(String error, int code) {
            onShoutcastInfo(ShoutcastInfo.empty());
        }
    }
}
