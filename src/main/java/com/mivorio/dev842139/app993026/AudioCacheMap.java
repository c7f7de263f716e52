package com.mivorio.dev842139.app993026;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The download cache: source URI to CacheItem. The service changes it on the main thread while
 * the loader, saver and updater read and write it on theirs, so every access holds the map's lock;
 * the listeners are called after the lock is released.
 * <p>
 * It keeps at most maxItems entries. Adding one more evicts the least recently used entry, and
 * its file is deleted and reported through the DeleteListener.
 */
public class AudioCacheMap {

    /** Placeholder for "no cache"; the service replaces it before attaching its listener. */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /** Written first in every cache file, so a file of another format is refused. */
    private static final int FILE_VERSION = 1;

    interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.StatusListener statusListener;

    private final int maxItems;
    /** In access order, so the first entry is the one used least recently. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /** Where downloads go: a folder of the app's own files. */
    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * Finds or adds the entry under the lock; a new entry may evict the oldest ones, which are
     * added to evicted.
     */
    private CacheItem obtain(String uri, List<CacheItem> evicted) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
            Iterator<CacheItem> it = items.values().iterator();
            while (items.size() > maxItems && it.hasNext()) {
                evicted.add(it.next());
                it.remove();
            }
        }
        return item;
    }

    /**
     * Deletes the files of evicted entries. Runs without the lock.
     */
    private void deleteEvicted(List<CacheItem> evicted) {
        for (CacheItem item : evicted) {
            File file = new File(item.path);
            if (item.path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(item.uri, item.path, success);
                }
            }
        }
    }

    public boolean hasItem(String uri) {
        synchronized (this) {
            return items.containsKey(uri);
        }
    }

    public CacheItem getItem(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            return item != null ? item.copy() : CacheItem.empty();
        }
    }

    /**
     * True when the entry's download is kept (pinned); whether its file still exists is for the
     * caller to check.
     */
    public boolean isCached(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            return item != null && item.pinned;
        }
    }

    public String getPath(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            return item != null ? item.path : "";
        }
    }

    /**
     * The file FileDownloader writes while the download runs.
     */
    public String getTempPath(String uri) {
        String path = getPath(uri);
        return path.length() > 0 ? FileDownloader.getTempPath(path) : "";
    }

    /**
     * A path in the cache directory for uri: the URI's hash keeps two files of the same name
     * apart, the last segment keeps the name readable in the progress notification.
     */
    public String createPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public void setPath(String uri, String path) {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            obtain(uri, evicted).path = path;
        }
        deleteEvicted(evicted);
    }

    public void setPinned(String uri, boolean pinned) {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            obtain(uri, evicted).pinned = pinned;
        }
        deleteEvicted(evicted);
    }

    public void setSize(String uri, int sizeInKb) {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            obtain(uri, evicted).sizeInKb = sizeInKb;
        }
        deleteEvicted(evicted);
    }

    public void setPosition(String uri, int position) {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            obtain(uri, evicted).position = position;
        }
        deleteEvicted(evicted);
    }

    public CacheItem.Status getStatus(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            return item != null ? item.status : CacheItem.Status.NONE;
        }
    }

    public void setStatus(String uri, CacheItem.Status status) {
        update(uri, -1, status);
    }

    /**
     * Sets size (unless negative) and status together. The status listener hears of the status
     * only when it changed.
     */
    public void update(String uri, int sizeInKb, CacheItem.Status status) {
        List<CacheItem> evicted = new ArrayList<>();
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri, evicted);
            if (sizeInKb >= 0) {
                item.sizeInKb = sizeInKb;
            }
            changed = item.status != status;
            item.status = status;
        }
        deleteEvicted(evicted);
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Takes other's entries into this map. An entry of other that has a file replaces this map's
     * entry; one without a file only fills a gap, so a status set while a file was loading does
     * not drop the download recorded in it.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> merged;
        synchronized (other) {
            merged = new ArrayList<>();
            for (CacheItem item : other.items.values()) {
                merged.add(item.copy());
            }
        }
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : merged) {
                if (item.path.length() > 0 || !items.containsKey(item.uri)) {
                    items.remove(item.uri);
                    CacheItem target = obtain(item.uri, evicted);
                    target.path = item.path;
                    target.pinned = item.pinned;
                    target.sizeInKb = item.sizeInKb;
                    target.status = item.status;
                    target.position = item.position;
                }
            }
        }
        deleteEvicted(evicted);
    }

    /**
     * Writes the cache file format shared by AudioCacheLoader, AudioCacheSaver and
     * AudioCacheUpdater: version, count, then per entry uri, path, pinned, size, status, position.
     */
    void write(DataOutputStream out) throws IOException {
        synchronized (this) {
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.uri);
                out.writeUTF(item.path);
                out.writeBoolean(item.pinned);
                out.writeInt(item.sizeInKb);
                out.writeUTF(item.status.name());
                out.writeInt(item.position);
            }
        }
    }

    /**
     * Reads a file written by write into this map, without telling the listeners.
     */
    void read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        int count = in.readInt();
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            for (int n = 0; n < count; n++) {
                CacheItem item = obtain(in.readUTF(), evicted);
                item.path = in.readUTF();
                item.pinned = in.readBoolean();
                item.sizeInKb = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.position = in.readInt();
            }
        }
        deleteEvicted(evicted);
    }
}
