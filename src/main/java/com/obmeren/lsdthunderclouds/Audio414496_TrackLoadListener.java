/*
 * Load callback for one audio item: it hands stream info to the owner for display and keeps some
 * error texts on the owner.
 */
package com.obmeren.lsdthunderclouds;

final class Audio414496_TrackLoadListener implements PlaylistCallbacks.LoadListener {
  final Audio414496 owner;
  final AudioItem item;

  Audio414496_TrackLoadListener(final Audio414496 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(final ShoutcastInfo info) {
    owner.showStreamTrackInfo(item, info);
  }

  @Override
  public final void onError(final String error, final int status) {
    // Only statuses -3 and -1 keep the error text; errors with any other status are dropped.
    if (status == -3 || status == -1) {
      owner.lastBadHtml = error;
    }
  }
};
