/*
 * Fills the owner's track fields from an item alone, with artist, album, genre and notes all
 * blank, then shows the info dialog after closing the progress dialog and cancelling the info
 * task.
 */
package com.mivorio.dev842139.app993026;

/* package */ final class AudioTrackInfoRunnable implements Runnable {
	private final Audio550682 owner;
	private final AudioItem item;

	AudioTrackInfoRunnable(Audio550682 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio550682.DIALOG_GETTING_INFO);
		owner.cancelTrackInfoTask();
		// The pending lookup is cleared here before the track fields are filled in.
		owner.clearPendingTrackInfo();
		owner.trackName = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackNotes = "";
		owner.trackUrl = item.uri;
		owner.updateTrackInfo();
		// Set after the refresh and before the dialog opens, as in the metadata callback.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio550682.DIALOG_SHOW_INFO);
	}
}
