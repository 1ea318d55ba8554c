package com.obmeren.lsdthunderclouds;

/**
 * Same outcome as Audio414477_TrackInfoReadyListener with no metadata. Here pendingTrackItem is cleared before the fields are
 * set.
 */
final class Audio414477_ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio414477 audio;

	Audio414477_ShowTrackInfoRunnable(final Audio414477 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		this.audio.pendingTask = null;
		this.audio.pendingTrackItem = null;
		audio.trackInfoTitle = this.item.title;
		// All metadata fields are empty; only title and description come from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
