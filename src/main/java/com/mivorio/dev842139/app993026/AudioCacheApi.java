package com.mivorio.dev842139.app993026;

import android.app.PendingIntent;

/**
 * What the audio screens use of the bound AudioCacheService. Items are keyed by their source URI.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of an item; fileName is the item's source URI.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    void setCurrentFile(String fileName);

    void mergeCache(String fileName);

    boolean download(String fromUri);

    boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    String getItemPath(String fromUri);

    void setItemPinned(String fromUri, boolean pinned);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemPosition(String fromUri, int position);
}
