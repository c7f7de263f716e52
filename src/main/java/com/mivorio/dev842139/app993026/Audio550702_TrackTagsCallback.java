/*
 * Shows tag metadata for one AudioItem: onTrackInfo removes dialog 3, clears the loader and
 * pending item, fills the owner's track-info fields, resets the scroll position and opens dialog
 * 2.
 */
package com.mivorio.dev842139.app993026;

final class Audio550702_TrackTagsCallback implements TrackInfoListener {
  final Audio550702 owner;

  final AudioItem item;

  Audio550702_TrackTagsCallback(Audio550702 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata) {
    owner.removeDialog(3);
    owner.trackInfoLoader = null;
    owner.trackInfoTitle = item.title;
    // A null metadata still opens the dialog, with the item's title and empty artist, album and
    // year.
    if(metadata != null) {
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
    owner.pendingTrackItem = null;
    owner.showDialog(2);
  }
}
