/*
 * Shows track info built from the AudioItem alone: run removes dialog 3, clears the loader and
 * pending item, fills the owner's fields and opens dialog 2.
 */
package com.mivorio.dev842139.app993026;

final class Audio550702_TitleOnlyInfoRunnable implements Runnable {
  final Audio550702 owner;

  final AudioItem item;

  Audio550702_TitleOnlyInfoRunnable(Audio550702 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
	  owner.removeDialog(3);
	  owner.trackInfoLoader = null;
	  owner.pendingTrackItem = null;
	  owner.trackInfoTitle = item.title;
	  // Fields with no source here are set to empty strings, so values from a previous track are
	  // not shown.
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
