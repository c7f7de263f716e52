/*
 * Receives the result of a status-page load for one AudioItem and passes it to the owner's
 * showTrackInfo together with that item.
 */
package com.mivorio.dev842139.app993026;

final class Audio550702_StreamStatusCallback implements LoadCallback {
  final Audio550702 owner;

  final AudioItem item;

  Audio550702_StreamStatusCallback(Audio550702 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String uri, int code) {
    // Only the not-a-status-page and no-host codes store the URI in lastBadHtml; any other error
    // code is ignored.
    if(code == AsyncLoader.ERROR_NOT_A_STATUS_PAGE || code == AsyncLoader.ERROR_NO_HOST) owner.lastBadHtml = uri;
  }

  @Override
  public final void onResult(LoadResult result) {
    owner.showTrackInfo(item, result);
  }
}
