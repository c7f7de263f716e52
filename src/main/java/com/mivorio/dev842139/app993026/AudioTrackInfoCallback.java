/*
 * Fills the owner's track fields from an item plus looked-up metadata and shows the info dialog;
 * the name and uri come from the item, the notes are always blanked, and the info task is
 * cancelled first.
 */
package com.mivorio.dev842139.app993026;

/* package */ final class AudioTrackInfoCallback implements TrackInfoListener {
	private final Audio550682 owner;
	private final AudioItem item;

	AudioTrackInfoCallback(Audio550682 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		// DIALOG_GETTING_INFO is removed before DIALOG_SHOW_INFO is shown.
		owner.removeDialog(Audio550682.DIALOG_GETTING_INFO);
		owner.cancelTrackInfoTask();
		owner.trackName = item.title;
		// A null result still opens the dialog, with artist, album and genre set to empty strings.
		if (trackMetadata != null) {
			owner.trackArtist = trackMetadata.artist;
			owner.trackAlbum = trackMetadata.album;
			owner.trackGenre = trackMetadata.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackNotes = "";
		owner.trackUrl = item.uri;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfo();
		owner.showDialog(Audio550682.DIALOG_SHOW_INFO);
	}
}
