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
	public final void onError(String str, int code) {
		// Only codes -3 and -1 set the error text. Other codes are ignored.
		if (code == -3 || code == -1) {
			owner.errorText = str;
		}
	}
}
