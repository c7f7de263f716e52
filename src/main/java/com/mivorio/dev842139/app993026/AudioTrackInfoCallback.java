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
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		owner.trackName = item.title;
		// Null metadata clears artist, album and genre so values from an earlier track are not
		// shown.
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
		owner.infoLoaded = true;
		owner.saveChanges();
		owner.showDialog(2);
	}
}
