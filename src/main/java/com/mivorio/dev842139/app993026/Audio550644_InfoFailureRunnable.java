package com.mivorio.dev842139.app993026;

import android.widget.Toast;

/**
 * A Runnable that closes the activity's dialog 3 and shows a long toast saying the track info
 * could not be loaded.
 */
final class Audio550644_InfoFailureRunnable implements Runnable {
	final Audio550644 audio;

	Audio550644_InfoFailureRunnable(Audio550644 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
