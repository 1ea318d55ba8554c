/*
 * Forwards playlist-load callbacks for one track to Audio414484: Shoutcast info goes with the
 * track to showTrackInfo, and errors with status codes -3 or -1 are stored in lastBadHtml.
 */
package com.obmeren.lsdthunderclouds;

final class TrackLoadListener implements PlaylistCallbacks.LoadListener
{
    final Audio414484 audio;
    final AudioItem item;

    TrackLoadListener(Audio414484 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String error, int statusCode)
    {
        // Only codes -3 and -1 keep the returned error. Other failures are ignored.
        switch (statusCode)
        {
            case -3: 
            case -1: 
                this.audio.lastBadHtml = error;
                return;
        }
    }
}
