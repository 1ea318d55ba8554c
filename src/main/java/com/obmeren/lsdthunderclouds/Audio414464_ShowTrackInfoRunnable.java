/*
 * Closes the progress dialog on Audio414464, clears its task and pending item, fills the
 * track-info fields from the item with blank artist, album, year and shoutcast, and then opens the
 * track-info dialog.
 */
package com.obmeren.lsdthunderclouds;

/**
 * Same outcome as Audio414464_TrackInfoReadyListener with no metadata. Here pendingTrackInfoItem is cleared before the fields are
 * set.
 */
final class Audio414464_ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio414464 audio;

	Audio414464_ShowTrackInfoRunnable(final Audio414464 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio414464.DIALOG_ID_GETTING_TRACK_INFO);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		// Reset so the dialog opens scrolled to the top.
		this.audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio414464.DIALOG_ID_TRACK_INFO);
	}
}
