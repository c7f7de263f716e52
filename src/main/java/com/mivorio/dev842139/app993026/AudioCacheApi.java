package com.mivorio.dev842139.app993026;

/**
 * What the audio screens use of the bound AudioCacheService. Items are keyed by their source URI.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of an item; uri is the item's source URI.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
