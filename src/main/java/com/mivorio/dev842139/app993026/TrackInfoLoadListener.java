package com.mivorio.dev842139.app993026;

final class TrackInfoLoadListener implements LoadCallback {

    final Audio550693 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio550693 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        owner.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only these two error codes keep the uri in lastBadHtml. Other errors are ignored.
        if (errorCode == AsyncLoader.ERROR_NOT_A_STATUS_PAGE
                || errorCode == AsyncLoader.ERROR_NO_HOST) {
            owner.lastBadHtml = uri;
        }
    }
}
