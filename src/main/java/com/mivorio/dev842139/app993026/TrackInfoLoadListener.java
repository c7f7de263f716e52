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
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
        if (errorCode == -3
                || errorCode == -1) {
            owner.lastBadHtml = errorMessage;
        }
    }
}
