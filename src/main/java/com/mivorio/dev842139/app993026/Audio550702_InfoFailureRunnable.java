/*
 * Reports a failed track-info lookup: run removes the owner's dialog 3, then shows a long toast
 * with the failure message.
 */
package com.mivorio.dev842139.app993026;

import android.widget.Toast;

final class Audio550702_InfoFailureRunnable implements Runnable {
  final Audio550702 owner;

   Audio550702_InfoFailureRunnable(Audio550702 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
	    owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
