package com.mivorio.dev842139.app993026;

final class TrackInfoReadyCallback implements TrackInfoListener {

    final Audio550693 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Audio550693 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);

        // fill values in the track info dialog
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty rather than keeping earlier values.
        if (metadata != null) {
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

        //show the dialog
        owner.showingTrackInfo = true;
        // Here the lookup state is cleared after showingTrackInfo is set. TrackInfoFallbackTask
        // clears it before filling the fields.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        owner.showDialog(2);
    }
}
