package com.mivorio.dev842139.app993026;

final class Audio550702$17 implements TrackInfoListener {
  final Audio550702 owner;

  final AudioItem item;

  Audio550702$17(Audio550702 owner, AudioItem item1) {
    this.owner = owner;
    item = item1;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackmetadata) {
    owner.removeDialog(3);
    owner.trackInfoLoader = null;
    owner.trackInfoTitle = item.title;
    if(trackmetadata != null) {
      owner.trackInfoArtist = trackmetadata.artist;
      owner.trackInfoAlbum = trackmetadata.album;
      owner.trackInfoYear = trackmetadata.year;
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
