/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.mivorio.dev842139.app993026;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio550693 owner;

    TrackInfoErrorTask(Audio550693 owner) {
        this.owner = owner;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner
                , R.string.unable_to_get_track_info
                , Toast.LENGTH_LONG).show();
    }
}
