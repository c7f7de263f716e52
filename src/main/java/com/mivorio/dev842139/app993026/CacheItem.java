package com.mivorio.dev842139.app993026;

/**
 * One entry of an AudioCacheMap. The screens read its fields directly. uri is the entry's
 * key, the source URI, as in the STATUS_CHANGE broadcasts; path is the downloaded file.
 */
public class CacheItem {

    /**
     * Download states (QUEUED to ERROR) and the playback states the screens mirror into the cache
     * (PLAYING to STOPPED). READY means nothing is going on: an existing download was confirmed or
     * a download was deleted.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String uri = "";
    public String path = "";
    /** True while the downloaded file is kept for offline use. */
    public boolean pinned;
    public int sizeInKb;
    public Status status = Status.NONE;
    /** Stored playback position in milliseconds; a rewind sets it back to 0. */
    public int position;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * What AudioCacheService.getItem answers when it has no cache at all.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }

    /**
     * The map hands out copies, so a caller never sees an entry change under it on another
     * thread.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(uri);
        item.path = path;
        item.pinned = pinned;
        item.sizeInKb = sizeInKb;
        item.status = status;
        item.position = position;
        return item;
    }
}
