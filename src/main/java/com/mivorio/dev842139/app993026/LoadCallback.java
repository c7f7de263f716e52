package com.mivorio.dev842139.app993026;

/**
 * Receives the result of a track info load as a LoadResult, on the main thread. Only onResult is
 * required; the other calls default to what a screen that handles nothing but the result needs.
 */
interface LoadCallback {

    /**
     * The values read, or LoadResult.empty() when there are none. Always called once unless the
     * task was cancelled, so a screen can close its progress dialog here.
     */
    void onResult(LoadResult result);

    /**
     * Called by AsyncLoader before onResult(LoadResult.empty()) when a stream gave no status
     * page. uri is the stream's uri; code is one of AsyncLoader's ERROR_ codes, of which
     * ERROR_NO_HOST and ERROR_NOT_A_STATUS_PAGE will not change on a retry.
     */
    default void onError(String uri, int code) {
    }

    /**
     * Called by the tag readers when the source can't be read. A callback that doesn't handle it
     * gets the empty result instead, so its screen still leaves the progress dialog.
     */
    default void onError(Exception e) {
        onResult(LoadResult.empty());
    }

    /**
     * Called on the main thread in place of a result once the task was cancelled.
     */
    default void onCancelled() {
    }
}
