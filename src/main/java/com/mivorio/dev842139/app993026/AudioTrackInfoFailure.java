package com.mivorio.dev842139.app993026;

import android.widget.Toast;

/* package */ final class AudioTrackInfoFailure implements Runnable {
	private final Audio550682 owner;

	AudioTrackInfoFailure(Audio550682 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes DIALOG_GETTING_INFO and shows a toast, leaving the track fields unchanged.
		owner.removeDialog(Audio550682.DIALOG_GETTING_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
