package com.mivorio.dev842139.app993026;

/**
 * A running track info load (AsyncLoader, AssetTrackInfoTask or MetadataFetchTask). The screens
 * keep it only to cancel it when the progress dialog is cancelled or the screen goes away.
 */
interface LoadTask {

    /**
     * The task's AsyncTask.cancel. A cancelled task calls its LoadCallback's onCancelled instead
     * of delivering a result.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
