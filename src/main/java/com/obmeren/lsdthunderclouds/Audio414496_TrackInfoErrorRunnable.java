/*
 * A Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.obmeren.lsdthunderclouds;

import android.widget.Toast;

final class Audio414496_TrackInfoErrorRunnable implements Runnable {
  final Audio414496 owner;

  Audio414496_TrackInfoErrorRunnable(final Audio414496 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
