/*
 * Copies one item's fetched metadata into the owner's trackInfo fields, then shows dialog 2;
 * trackInfoTask and pendingTrackInfoItem are cleared so no fetch is left pending.
 */
package com.obmeren.lsdthunderclouds;

final class Audio414496_TrackInfoReadyListener implements TrackInfoListener {
  final Audio414496 owner;
  final AudioItem item;

  Audio414496_TrackInfoReadyListener(final Audio414496 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Removes dialog 3 and shows dialog 2. Null metadata leaves artist, album and year empty; the
   * shoutcast field is always cleared.
   */
  @Override
  public final void onInfoLoaded(final TrackMetadata metadata) {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    if (metadata != null) {
      // Values are copied as given, so a non-null metadata holding null fields passes those nulls
      // on.
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // Cleared only after the fields are set, whereas the show runnable clears it first.
    owner.pendingTrackInfoItem = null;
    owner.showDialog(2);
  }
};
