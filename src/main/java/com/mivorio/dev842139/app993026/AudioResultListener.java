package com.mivorio.dev842139.app993026;

/* package */ final class AudioResultListener implements LoadCallback {
	private final Audio550682 owner;
	private final AudioItem item;

	AudioResultListener(Audio550682 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		owner.applyResult(item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only errors that a retry would not fix record the uri. ERROR_UNREACHABLE is ignored.
		if (code == AsyncLoader.ERROR_NOT_A_STATUS_PAGE || code == AsyncLoader.ERROR_NO_HOST) {
			owner.lastBadHtml = uri;
		}
	}
}
