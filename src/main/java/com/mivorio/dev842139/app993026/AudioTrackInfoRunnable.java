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
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		// Changes are saved here before the track fields are filled in.
		owner.saveChanges();
		// Only the title and URL come from the item. All other fields are cleared.
		owner.trackName = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackNotes = "";
		owner.trackUrl = item.uri;
		owner.updateTrackInfo();
		owner.infoLoaded = true;
		owner.showDialog(2);
	}
}
