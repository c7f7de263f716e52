package com.mivorio.dev842139.app993026;

/**
 * Bound to one AudioItem, so a loaded result is passed back together with the item it was
 * requested for.
 */
final class Audio550644$16 implements LoadCallback {
	final AudioItem item;
	final Audio550644 audio;

	Audio550644$16(Audio550644 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorId) {
		// Only these error codes keep their message
		if (errorId == -3 || errorId == -1)
			audio.streamErrorMessage = message;
	}
}
