/*
 * Unlike the success paths, leaves trackInfoTask and pendingTrackInfoItem as they are; it only
 * drops the getting-track-info dialog and tells the user with a toast.
 */
package com.obmeren.lsdthunderclouds;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast.
 */
final class Audio414464_TrackInfoErrorRunnable implements Runnable
{
	final Audio414464 audio;

	Audio414464_TrackInfoErrorRunnable(final Audio414464 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio414464.DIALOG_ID_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
