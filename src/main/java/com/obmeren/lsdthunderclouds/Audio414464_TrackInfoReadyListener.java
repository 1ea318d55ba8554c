/*
 * When metadata arrives, closes the progress dialog on Audio414464, takes the title and
 * description from the item and the artist, album and year from the metadata, or blanks them when
 * it is null, then clears the pending item and opens the track-info dialog.
 */
package com.obmeren.lsdthunderclouds;

final class Audio414464_TrackInfoReadyListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio414464 audio;

	Audio414464_TrackInfoReadyListener(final Audio414464 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata metadata)
	{
		audio.removeDialog(Audio414464.DIALOG_ID_GETTING_TRACK_INFO);
		this.audio.trackInfoTask = null;
		audio.trackInfoTitle = this.item.title;
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Blank for every result from this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		this.audio.pendingTrackInfoItem = null;
		audio.showDialog(Audio414464.DIALOG_ID_TRACK_INFO);
	}
}
