/*
 * Runnable that removes the owner's dialog 3, clears its pending lookup, fills the track info
 * fields from the item alone with artist, album, year and shoutcast left empty, then shows dialog
 * 2.
 */
package com.mivorio.dev842139.app993026;

final class TrackInfoFallbackTask implements Runnable {

    final Audio550693 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio550693 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.trackInfoScrollY = 0;
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Set before showDialog is called.
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
