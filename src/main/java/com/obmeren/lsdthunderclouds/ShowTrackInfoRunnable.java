package com.obmeren.lsdthunderclouds;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio414484 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio414484 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same as TrackInfoReadyListener without metadata. Artist, album, year and Shoutcast are
        // always cleared before dialog 3 is swapped for dialog 2.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
