/*
 * Shows the track info dialog for an item with no metadata: title and description come from the
 * item, while artist, album, year and Shoutcast are emptied.
 */
package com.obmeren.lsdthunderclouds;

final class Audio414496_ShowTrackInfoRunnable implements Runnable {
  final Audio414496 owner;
  final AudioItem item;

  Audio414496_ShowTrackInfoRunnable(final Audio414496 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 goes before dialog 2 is shown, and both fetch fields are cleared first.
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The dialog opens scrolled to the top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
