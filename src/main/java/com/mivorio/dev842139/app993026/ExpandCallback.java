package com.mivorio.dev842139.app993026;

/**
 * Passes the outcome of a live stream's status page load for one item back to audio.
 */
final class ExpandCallback implements LoadCallback {
	final Audio550684 audio;
	final AudioItem item;
	
	ExpandCallback(Audio550684 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only these two codes keep the uri in lastBadHtml; all other error codes are ignored.
		if (code == AsyncLoader.ERROR_NOT_A_STATUS_PAGE || 
			code == AsyncLoader.ERROR_NO_HOST) {
			audio.lastBadHtml = uri;
		}
	}
}
