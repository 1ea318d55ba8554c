package com.obmeren.lsdthunderclouds;

final class Audio414496$18 implements Runnable {
  final Audio414496 owner;
  final AudioItem item;

  Audio414496$18(final Audio414496 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio414496.access$5300(owner);
    Audio414496.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio414496.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
