/*
 * Passes shoutcast info, together with this listener's item, to Audio414477.showTrackInfo, and
 * stores error text in lastBadHtml.
 */
package com.obmeren.lsdthunderclouds;

final class Audio414477_TrackLoadListener implements PlaylistCallbacks.LoadListener
{
	final AudioItem item;
	final Audio414477 audio;

	Audio414477_TrackLoadListener(final Audio414477 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo si)
	{
		this.audio.showTrackInfo(this.item, si);
	}

	@Override
	public final void onError(final String error, final int code)
	{
		// only these two error codes keep the returned text
		switch (code)
		{
		// Any other code leaves lastBadHtml unchanged.
		case -3:
		case -1:
			audio.lastBadHtml = error;
			break;
		}
	}
}
