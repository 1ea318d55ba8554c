/*
 * Closes dialog 3 on Audio414477 and shows a long toast saying the track info couldn't be fetched.
 */
package com.obmeren.lsdthunderclouds;

import android.widget.Toast;

final class Audio414477_TrackInfoErrorRunnable implements Runnable
{
	final Audio414477 audio;

	Audio414477_TrackInfoErrorRunnable(final Audio414477 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
