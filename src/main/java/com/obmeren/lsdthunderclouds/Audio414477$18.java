package com.obmeren.lsdthunderclouds;

/**
 * Same outcome as Audio414477$17 with no metadata. Here access$5500 runs before the fields are
 * set.
 */
final class Audio414477$18 implements Runnable
{
	final AudioItem item;
	final Audio414477 audio;

	Audio414477$18(final Audio414477 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio414477.access$5300(this.audio);
		Audio414477.access$5500(this.audio);
		audio.trackInfoTitle = this.item.title;
		// All metadata fields are empty; only title and description come from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		Audio414477.access$5100(this.audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
