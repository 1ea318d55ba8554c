/*
 * When metadata arrives, closes dialog 3 on Audio414477, takes the title and description from the
 * item and the artist, album and year from the metadata, or blanks them when it is null, clears
 * the pending task and item, then opens dialog 2.
 */
package com.obmeren.lsdthunderclouds;

final class Audio414477_TrackInfoReadyListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio414477 audio;

	Audio414477_TrackInfoReadyListener(final Audio414477 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		this.audio.pendingTask = null;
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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		// Reset so the dialog opens scrolled to the top.
		this.audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		this.audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
