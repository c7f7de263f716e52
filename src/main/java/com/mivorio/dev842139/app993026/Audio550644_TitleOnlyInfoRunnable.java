package com.mivorio.dev842139.app993026;

/**
 * Shows track info built only from the item's title and description. It closes dialog 3, drops the
 * loader and pending item, blanks the artist, album, summary and Shoutcast fields, resets the
 * scroll, then opens dialog 2.
 */
final class Audio550644_TitleOnlyInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio550644 audio;

	Audio550644_TitleOnlyInfoRunnable(Audio550644 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoLoader = null;
		audio.pendingTrackItem = null;
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackSummary = "";
		audio.trackInfoShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
