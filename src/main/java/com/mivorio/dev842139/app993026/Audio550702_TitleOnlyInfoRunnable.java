package com.mivorio.dev842139.app993026;

final class Audio550702$18 implements Runnable {
  final Audio550702 owner;

  final AudioItem item;

  Audio550702$18(Audio550702 owner, AudioItem item1) {
    this.owner = owner;
    item = item1;
  }

  @Override
  public final void run() {
	  owner.removeDialog(3);
	  owner.trackInfoLoader = null;
	  owner.pendingTrackItem = null;
	  owner.trackInfoTitle = item.title;
	  owner.trackInfoArtist = "";
	  owner.trackInfoAlbum = "";
	  owner.trackInfoYear = "";
	  owner.trackInfoShoutcast = "";
	  owner.trackInfoDescription = item.description;
	  owner.trackInfoScrollY = 0;
	  owner.showingTrackInfo = true;
	  owner.showDialog(2);
  }
}
