package com.obmeren.lsdthunderclouds;

/**
 * Passes loaded Shoutcast info for the given item to the Audio414484 instance.
 */
final class TrackLoadListener implements ShoutcastInfoLoader.LoadListener
{
    final Audio414484 audio;
    final AudioItem item;

    TrackLoadListener(Audio414484 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo)
    {
        Audio414484.access$3300(this.audio, this.item, shoutcastInfo);
    }

    @Override
    public final void onFailed(String html, int statusCode)
    {
        // Only codes -3 and -1 keep the returned html. Other failures are ignored.
        switch (statusCode)
        {
            case -3: 
            case -1: 
                this.audio.lastBadHtml = html;
                return;
        }
    }
}
