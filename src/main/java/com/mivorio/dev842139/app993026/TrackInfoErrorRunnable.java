/*
 * Removes dialog 3 from audio and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev842139.app993026;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio550684 audio;
	
	TrackInfoErrorRunnable(Audio550684 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
	    audio.removeDialog(3);
		
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
		       	Toast.LENGTH_LONG).show();
	}
}
