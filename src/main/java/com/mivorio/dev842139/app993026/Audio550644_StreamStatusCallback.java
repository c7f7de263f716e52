package com.mivorio.dev842139.app993026;

/**
 * A load callback for one audio item. Results go, with the item, to the activity's showTrackInfo,
 * and some errors store the uri in lastBadHtml.
 */
final class Audio550644_StreamStatusCallback implements LoadCallback {
	final AudioItem item;
	final Audio550644 audio;

	Audio550644_StreamStatusCallback(Audio550644 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only errors that a retry won't fix record the stream's uri
		if (code == AsyncLoader.ERROR_NOT_A_STATUS_PAGE || code == AsyncLoader.ERROR_NO_HOST)
			audio.lastBadHtml = uri;
	}
}
