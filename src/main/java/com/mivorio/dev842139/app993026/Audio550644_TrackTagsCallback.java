package com.mivorio.dev842139.app993026;

/**
 * Receives tag metadata for one item, closes dialog 3, fills the activity's track fields and opens
 * dialog 2. Title and description always come from the item. Artist, album and summary come from
 * the metadata, or are blanked when it is null. The Shoutcast field is cleared and the scroll
 * reset.
 */
final class Audio550644_TrackTagsCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio550644 audio;

	Audio550644_TrackTagsCallback(Audio550644 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.trackInfoLoader = null;
		audio.trackTitle = item.title;
		if (metadata != null) {
			audio.trackArtist = metadata.artist;
			audio.trackAlbum = metadata.album;
			audio.trackSummary = metadata.summary;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackSummary = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
