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
        // always cleared before the progress dialog is swapped for the track info dialog.
        this.audio.removeDialog(Audio414484.DIALOG_GETTING_TRACK_INFO);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = Audio414484.TRACK_INFO_DESCRIPTION_SCROLL_TO_TOP;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio414484.DIALOG_TRACK_INFO);
    }
}
