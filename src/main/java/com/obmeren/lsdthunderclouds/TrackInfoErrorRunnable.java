/*
 * Closes the getting-track-info dialog of the given Audio414484 and shows a long toast saying
 * track info could not be fetched.
 */
package com.obmeren.lsdthunderclouds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio414484 audio;

    TrackInfoErrorRunnable(Audio414484 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(Audio414484.DIALOG_GETTING_TRACK_INFO);
        // Removes the progress dialog first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
