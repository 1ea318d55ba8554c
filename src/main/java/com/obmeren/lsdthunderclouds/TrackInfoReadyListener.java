package com.obmeren.lsdthunderclouds;

final class TrackInfoReadyListener implements TrackInfoListener
{
    final Audio414484 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio414484 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata metadata)
    {
        // The progress dialog is removed before the track info dialog is shown.
        this.audio.removeDialog(Audio414484.DIALOG_GETTING_TRACK_INFO);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata clears artist, album and year, so values from an earlier track are not
        // shown. The Shoutcast field is always cleared, and all fields are assigned before
        // showing the track info dialog.
        if (metadata != null)
        {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = Audio414484.TRACK_INFO_DESCRIPTION_SCROLL_TO_TOP;
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackInfoItem = null;
        this.audio.showDialog(Audio414484.DIALOG_TRACK_INFO);
    }
}
