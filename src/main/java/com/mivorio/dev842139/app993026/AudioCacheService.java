/*
 * Keeps an in-memory map of cached audio items (an AudioCacheMap) for one named cache file at a
 * time. It hands the actual work to separate services that download items and that load, save or
 * update cache files. Requests arrive as bound calls on the AudioCacheApi methods or as start
 * intents in onStartCommand. Results return as local broadcasts caught by four inner receivers
 * registered in onCreate; these update item status, the pending-download set and the foreground
 * notification, then rebroadcast AudioCache events. Instance state shared by these paths includes
 * currentCache, currentFileName, the pending save and load names that block duplicate requests,
 * and activeDownloads, which keeps the service in the foreground until it returns to zero.
 */
package com.mivorio.dev842139.app993026;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get this same instance back through onBind, so the public AudioCacheApi
 * methods below run directly against its fields.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates, and
     * exposed to the package through defaultCacheSize().
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Empty until setCurrentFile names a file; setCurrentFile reads empty as "no file yet" and
     * then keeps the in-memory map instead of saving it under an old name.
     */
    private String currentFileName = "";
    /**
     * When non-empty, this name is loaded as soon as the pending save reports saved, cancelled or
     * error, and is then cleared; loadFile also clears it when it starts loading that same name.
     */
    private String queuedFileName = "";

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight: startSaving drops a second request for the same name, and the
     * saver receiver acts only on results whose name matches, resetting this to "" afterwards.
     */
    private String pendingSaveName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, used the same way as pendingSaveName: loadFile skips a repeat
     * request, and the cancel, not-found and error results are acted on only when they carry this
     * name.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so it is shared by every instance and outlives onDestroy; it stays null until the
     * first registerCache call, and until then getCache returns null for any name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * The map every item method works on; onDestroy sets it to null, which is why each API method
     * checks it before use.
     */
    private AudioCacheMap currentCache;

    /**
     * Attached to every map this service creates or adopts, so a deletion reported by the map
     * becomes a DELETED broadcast, or an ERROR broadcast whose message is built from a string
     * resource and the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }

    };

    /**
     * Optional second listener that is called after the STATUS_CHANGE broadcast; while it is null,
     * only the broadcast is sent.
     */
    private StatusListener externalStatusListener;

    /**
     * Installed as the statusListener of the current map; each status change both informs
     * listeners and marks the cache as changed since the last save.
     */
    private StatusListener statusBroadcaster = new StatusListener() {

        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            // This stamp drives hasChangesSinceSave: with lastSaveTime at 1000 and a change at
            // 1500, 1500 > 1000, so the next saveIfChanged starts a save.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app993026.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev842139.app993026.extra.FILE", uri);
            AudioCacheService.this.localBroadcaster.sendBroadcast(intent);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(uri, status);
            }
        }

    };

    /**
     * Set in onCreate; every broadcast helper and every receiver registration in this class goes
     * through it, and LocalBroadcastManager delivers only within the app process.
     */
    LocalBroadcastManager localBroadcaster;

    /**
     * URIs with a download in flight. The set is created lazily and reset to null each time it
     * empties, so null means none; isPendingDownload treats null as "not pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Built once and reused, so progress updates change the text and progress bar of one shared
     * builder rather than creating new notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Counts showForeground calls that are not yet matched by a finished, cancelled or failed
     * tracked download. Each decrement clamps at zero, and reaching zero saves pending changes and
     * leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Set only when a save whose name matches pendingSaveName succeeds; cancelled or failed saves
     * leave it unchanged.
     */
    private long lastSaveTime;

    /**
     * Set on every status change, after a load finishes and after a merge; hasChangesSinceSave
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;

    public AudioCacheService() {
        // The map built here has a deleteListener but no statusListener; onCreate attaches
        // statusBroadcaster before any request is served.
        currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The counter is raised on each call, but every call posts under the same notification id, so
     * one notification is shown and replaced in place however many downloads run.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty name. A null cache removes the entry, so passing null unregisters a
     * name; otherwise the new map replaces any earlier one for that name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name that was never
     * registered or has been removed.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    /**
     * Stores a boolean under "notfound_" plus the file name in a private preferences file named
     * after this class. apply() writes in the background, so isNotFound in the same process sees
     * the value at once while the disk write lands later.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for any name never marked, because the getBoolean
     * default is false.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean ret = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return ret;
    }

    /**
     * The map is registered before the saver is started because the intent carries only the file
     * name, not the map. ContextCompat.startForegroundService uses startForegroundService on
     * Android O and later and startService before that.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        Intent i;

        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            // If "a" is requested twice before the saver answers, the second request is dropped. A
            // request for "b" replaces pendingSaveName, so a later SAVED for "a" is ignored by
            // AudioCacheSaverReceiver.
            if (!fileName.equals(pendingSaveName)) {
                i = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cacheMap);
                i.putExtra("com.mivorio.dev842139.app993026.extra.FILENAME", fileName);
                pendingSaveName = fileName;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Always writes currentCache, under whatever name is given, so a SAVE_CACHE intent with an
     * explicit name stores the current map under that name.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * Adding a URI that is already present leaves the set unchanged, since it is a set.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe on both the set and the URI; a null URI is never reported as pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Saves under currentFileName only; if that name is empty, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Uses plain startService, unlike saving. The loader replies to AudioCacheLoaderReceiver,
     * which adopts the result only if the name still equals currentFileName when LOADED arrives.
     */
    final void loadFile(String fileName) {
        Intent i;

        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.mivorio.dev842139.app993026.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(i);

                // If the file was queued, we can remove it now
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * register true keeps the current in-memory map's contents, either by reusing that map or by
     * merging it; register false starts from a fresh or previously registered map and leaves the
     * old map to its own name.
     */
    private void switchToFile(String fileName, boolean register) {
        AudioCacheMap cacheMap;

        cacheMap = getCache(fileName);
        // The map is registered before the load starts, so getCache returns it right away. With
        // register true it is the in-memory cache, so what it holds is merged in when LOADED
        // arrives for this name and switchToFile runs again with register true.
        if (cacheMap == null) {
            // File isn't in memory yet, so load it
            cacheMap = register && currentCache != null ? currentCache : new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache = cacheMap;
            currentCache.statusListener = statusBroadcaster;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        }
        else {
            // An adopted map may still hold listeners from before, or none, so they are pointed at
            // this service before it becomes current.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusBroadcaster;
            // The identity check avoids merging a map into itself, which happens when
            // switchToFile(…, true) finds the map it registered earlier under the same name.
            if (register && currentCache != null && cacheMap != currentCache) {
                // Merge the cache currently in memory into the loaded one
                cacheMap.merge(currentCache);
            }
            currentCache = cacheMap;
        }
        // Updated last in both branches, so during the switch currentFileName still names the
        // previous file.
        currentFileName = fileName;
    }

    /**
     * Called by setCurrentFile before currentFileName changes, so the map is registered and saved
     * under the old name before the switch.
     */
    private void registerAndSave() {
        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * Both times start at 0, so this is false until the first status change. A change stamped in
     * the same millisecond as a successful save counts as saved.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later; ongoing and
     * alert-once keep the download notification steady while progress updates replace it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * fileName must be non-null, since length() is called on it directly, and an empty name is
     * ignored. With no current file, "a" keeps the in-memory map and loads "a" into it. Going from
     * "a" to "b" saves under "a" first, then switches without merging. With no current map at all,
     * it goes straight to a plain switch.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                else if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    // No current file yet, so merge the in-memory cache into the new one.
                    switchToFile(fileName, true);
                    return;
                } else {
                    // Save cache to the old file name
                    registerAndSave();
                }
            }
            // Switch to the new cache
            switchToFile(fileName, false);
        }
    }

    /**
     * Asks the loader to read another file with MERGE_AND_DELETE set. On LOADED the loader
     * receiver merges the current map into that file's map, adopts it, deletes the file and marks
     * the name not found. Names already marked not found, or equal to the current file, are
     * skipped; loadingFileName is not consulted here.
     */
    public final void mergeCache(String fileName) {
        Intent i;

        if (fileName.length() > 0) {
            if (!isNotFound(this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.mivorio.dev842139.app993026.extra.FILENAME", fileName);
                    i.putExtra("com.mivorio.dev842139.app993026.extra.MERGE_AND_DELETE", true);
                    startService(i);
                }
            }
        }
    }

    /**
     * Shorthand for a plain download without overwrite or autoplay.
     */
    public final boolean download(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started. It returns false when there is no current map, the URI is null or
     * empty, or NetworkUtils reports offline; that false path sends no broadcast.
     */
    public final boolean downloadItem(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        Intent i;

        if (isPendingDownload(fromUri)) {
            // We're already downloading...
            return true;
        }

        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite && currentCache.isCached(fromUri)) {
                    // The item is already in the cache.  Make sure it's for real.
                    String path = currentCache.getPath(fromUri);
                    // A cached entry whose file is gone is not trusted: control falls through and
                    // the item is downloaded again.
                    if (new File(path).exists()) {
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
                if (NetworkUtils.isOnline()) {

                    // Marked QUEUED before the downloader starts, so cancelDownload already finds
                    // the item in a cancellable state.
                    currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // The mkdirs result is not checked, and it returns false when the directory
                    // already exists.
                    new File(currentCache.getDirectory()).mkdirs();

                    // The new path is stored in the map first, and the extra below reads it back
                    // from the map, so the downloader writes to exactly the path the cache
                    // records.
                    String path = currentCache.createPath(fromUri);
                    currentCache.setPath(fromUri, path);

                    i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev842139.app993026.extra.TO_PATH", currentCache.getPath(fromUri));
                    i.putExtra("com.mivorio.dev842139.app993026.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY", autoplay);
                    // The receiver compares this name with currentFileName when the result comes
                    // back; if the user has switched files meanwhile, the result is forwarded to
                    // AudioCacheUpdater for the file that started the download.
                    i.putExtra("com.mivorio.dev842139.app993026.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    i.putExtra("com.mivorio.dev842139.app993026.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        i.putExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    i.putExtra("com.mivorio.dev842139.app993026.extra.OVERWRITE", false);
                    // The downloader is told to refuse text/html responses.
                    ArrayList<String> invalidMimeTypes = new ArrayList<>();
                    invalidMimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.mivorio.dev842139.app993026.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                    startService(i);
                    // Show the download notification in the foreground, only for a download
                    // that will end and lower activeDownloads again.
                    showForeground((getNotificationBuilder()
                            .setContentText(""))
                            .build());
                    // Recorded after the start so a repeated call for the same URI returns true at
                    // the top, without a second download or another foreground count.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when no map is current.
     */
    public final void setItemPinned(String fromUri, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(fromUri, pinned);
        }
    }

    /**
     * Returns true as soon as the item is cached, whether or not a file exists or a path is set,
     * and false when there is no map, the URI is empty, NetworkUtils reports offline or the item
     * isn't cached. An existing file is deleted in the background through FileDeleter, and the
     * outcome is reported later by broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (NetworkUtils.isOnline()) {
                    if (currentCache.isCached(fromUri)) {

                        final String path = currentCache.getPath(fromUri);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(boolean success) {
                                        // Runs after the deletion finishes and uses whatever map
                                        // is current at that time.
                                        if (success) {
                                            // Mark as not pinned
                                            currentCache.setPinned(fromUri, false);
                                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                            // Perform the callback
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleter.execute(path);
                            } else {
                                currentCache.setPinned(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING and does not change their status itself.
     * The downloader's CANCELLED broadcast is what marks the item and lowers activeDownloads.
     */
    public final void cancelDownload(String fromUri) {
        Intent i;

        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = currentCache.getStatus(fromUri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    i = new Intent("com.mivorio.dev842139.app993026.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    i.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev842139.app993026.extra.TIMESTAMP", System.currentTimeMillis());
                    i.putExtra("com.mivorio.dev842139.app993026.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(i);
                }
            }
        }
    }

    /**
     * Sets size and status in one call on the current map; the status change reaches
     * statusBroadcaster through the map's listener.
     */
    public final void updateItem(String fromUri, int sizeInKb, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.update(fromUri, sizeInKb, status);
        }
    }

    /**
     * Does nothing when no map is current.
     */
    public final void setItemSize(String fromUri, int sizeInKb) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, sizeInKb);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Stores the playback position of the item; a rewind sets it to 0.
     */
    public final void setItemPosition(String fromUri, int position) {
        if (currentCache != null) {
            currentCache.setPosition(fromUri, position);
        }
    }

    /**
     * Returns "" rather than null when no map is current.
     */
    public final String getCacheDirectory() {
        String dir = "";
        if (currentCache != null) {
            dir = currentCache.getDirectory();
        }
        return dir;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current, so callers can use the
     * result without a null check.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isCached(fromUri);
        }
        return false;
    }

    /**
     * Returns "" when no map is current; otherwise it returns whatever the map holds for the URI.
     */
    public final String getItemPath(String fromUri) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getPath(fromUri);
        }
        return path;
    }

    /**
     * Same fallback as getItemPath, using the map's temporary path for the URI.
     */
    public final String getItemTempPath(String fromUri) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getTempPath(fromUri);
        }
        return path;
    }

    /**
     * Every outgoing broadcast sets CATEGORY_DEFAULT, so listeners need a filter with the matching
     * action; the other helpers below follow the same pattern.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app993026.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent from the downloader receiver and from the updater receiver, so a download finished
     * under another cache file is also announced.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app993026.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load that completes for the current file, and after a successful merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993026.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver receivers, so the FILENAME extra may name a load or a save.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993026.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used for load and save failures, which have no item; the FILE extra is set to an empty
     * string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993026.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app993026.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the message in ERROR_MESSAGE and the item URI in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993026.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev842139.app993026.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind wraps this instance in a new ServiceBinder.
     */
    @Override
    public IBinder onBind(Intent i) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is fetched before the receivers because they register through it, and
     * the channel is created before any notification is built.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get an instance of the broadcast manager
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; this one is low importance and hidden
        // on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or shared EMPTY_CACHE placeholder is replaced with this service's own map before
        // listeners are attached to it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Attached here because the constructor gives its map only a deleteListener.
        currentCache.statusListener = statusBroadcaster;

        // Each receiver is registered only while its field is null, so a repeated onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            // These are the filters we want to use for our broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993026.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app993026.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app993026.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app993026.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app993026.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Set up watcher for file saved
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993026.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app993026.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app993026.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Reset so the first save is not blocked by a stale name.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            // Set up watcher for file loaded
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993026.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app993026.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app993026.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app993026.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so the first loadFile call always proceeds.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Set up watcher for file updated
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993026.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app993026.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app993026.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no results arrive while the service is torn down. The
     * save started afterwards therefore reports to no receiver of this instance, and because
     * startSaving registers the map in the static registry the saver can still find it by name.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any unsaved changes
        saveIfChanged();

        // The map can stay reachable through the static registry, so its listeners are cleared to
        // stop it from calling back into a destroyed service.
        if (currentCache != null) {
            // Remove references to listeners
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Both the intent and its action must be non-null, because equals is called on the action.
     * START_NOT_STICKY means the system doesn't restart the service after it is killed unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        final String action = i.getAction();
        String fileName;

        if (action.equals("com.mivorio.dev842139.app993026.AudioCache.action.START")) {
            // Do nothing.  The service has been started successfully if we get here.
        }
        else if (action.equals("com.mivorio.dev842139.app993026.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the current file; if both are empty, saveFile
            // does nothing. With ONLY_IF_CHANGED set, the save runs only when a change is newer
            // than the last save.
            fileName = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            if (!i.getBooleanExtra("com.mivorio.dev842139.app993026.extra.ONLY_IF_CHANGED", false) || hasChangesSinceSave()) {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev842139.app993026.AudioCache.action.LOAD_CACHE")) {
            // The same name fallback as SAVE_CACHE; the loaded data is adopted only if the name is
            // still the current file when LOADED arrives.
            fileName = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        }
        else if (action.equals("com.mivorio.dev842139.app993026.AudioCache.action.SET_ITEM")) {
            // NOTE: not handled
        }
        else if (action.equals("com.mivorio.dev842139.app993026.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto downloadItem's parameters; a missing AUTOPLAY_INTENT
            // gives null, which downloadItem accepts.
            final String fromUri = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FROM_URI");
            boolean overwrite = i.getBooleanExtra("com.mivorio.dev842139.app993026.extra.OVERWRITE", false);
            boolean autoplay = i.getBooleanExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = i.getParcelableExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev842139.app993026.AudioCache.action.DELETE")) {
            // A missing URI gives null, and deleteItem then returns false without doing anything.
            final String fromUri = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent i) {
        super.onTaskRemoved(i);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent i) {
        return true;
    }

    /**
     * Handles the downloader's five result actions for items of the current map, or for items
     * started under the current file name, and drives the pending set, the notification and the
     * foreground state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            final String action = i.getAction();
            String fromUri;
            String toPath;
            long progressBytes;
            long totalBytes;

            String cacheFileName = i.getStringExtra("com.mivorio.dev842139.app993026.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast. An item also counts when the current map merely holds
            // its URI, so downloads started under an earlier name still update a map that contains
            // them.
            boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.mivorio.dev842139.app993026.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // On DOWNLOADING the item is re-added to the pending set, which covers
                    // downloads this instance did not start, and the event is rebroadcast with its
                    // target path.
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        toPath = i.getStringExtra("com.mivorio.dev842139.app993026.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // This is an if, not else-if, but the actions are distinct, so at most one branch runs
            // for a broadcast.
            if ("com.mivorio.dev842139.app993026.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean tracked = false;
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        toPath = i.getStringExtra("com.mivorio.dev842139.app993026.extra.TO_PATH");
                        // A completed download is pinned and marked DOWNLOADED in the current map.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent travels through the downloader's extras; a cancelled
                        // PendingIntent is ignored.
                        if (i.getBooleanExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = i.getParcelableExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing to do if this fails
                                }
                            }
                        }

                        // tracked must be decided before the URI is removed below, because removal
                        // makes isPendingDownload false.
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            tracked = true;
                        }
                        // Broadcast because the item is downloaded
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // With two downloads started, activeDownloads is 2. The first DOWNLOADED
                        // lowers it to 1 and the service stays in the foreground; the second
                        // lowers it to 0, which triggers saveIfChanged and stopForeground(true),
                        // removing the notification.
                        if (tracked) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above has already handled the URI because the
                    // current map held it. The updater receives every downloader extra, plus KEY
                    // and PATH, and its SAVED broadcast is handled by AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        // Item needs to be updated in its own cache file
                        toPath = i.getStringExtra("com.mivorio.dev842139.app993026.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev842139.app993026.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (i != null) {
                                updaterIntent.putExtras(i.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev842139.app993026.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev842139.app993026.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev842139.app993026.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            else if ("com.mivorio.dev842139.app993026.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Show user that progress has been made
                fromUri = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        // Missing byte counts default to 0.
                        progressBytes = i.getLongExtra("com.mivorio.dev842139.app993026.extra.PROGRESS_BYTES", 0);
                        totalBytes = i.getLongExtra("com.mivorio.dev842139.app993026.extra.TOTAL_BYTES", 0);

                        // Use the notification to display progress
                        String name = "";
                        toPath = i.getStringExtra("com.mivorio.dev842139.app993026.extra.TO_PATH");
                        if (toPath != null) {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                name = toPath.substring(slash + 1);
                            } else {
                                name = toPath;
                            }
                        }
                        // Determinate progress with max totalBytes and the current progressBytes;
                        // the shared builder keeps this text until the next update changes it.
                        Notification notification = (getNotificationBuilder()
                                .setContentText(name))
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                        // Posting under the foreground notification's id replaces that
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.mivorio.dev842139.app993026.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // CANCELLED sets the status even for untracked items, but the pending set and the
                // count are touched only for tracked ones.
                fromUri = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean tracked = false;
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            tracked = true;
                        }
                        if (tracked) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app993026.FileDownloader.broadcast.ERROR".equals(action)) {
                // ERROR follows the same pattern as CANCELLED, and it also reports the failure by
                // broadcast, using the downloader's message when one is given.
                fromUri = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean tracked = false;
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = i.getStringExtra("com.mivorio.dev842139.app993026.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Show a more specific message
                            broadcastError(errorMessage);
                        }
                        else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            tracked = true;
                        }
                        if (tracked) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Rebroadcasts the downloader's DOWNLOADING event as an AudioCache event with the URI and
         * target path.
         */
        private void broadcastDownloading(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev842139.app993026.extra.TO_PATH", toPath);
            localBroadcaster.sendBroadcast(intent);
        }

        /**
         * Sends the ERROR action with the message text in the FILE extra and no ERROR_MESSAGE
         * extra.
         */
        private void broadcastError(String message) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app993026.extra.FILE", message);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads in cache files other than
     * the current one; the item key arrives as KEY and its path as PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            final String action = i.getAction();

            String fromUri;
            String toPath;

            // SAVED means the other file now records the item as downloaded; autoplay is fired
            // here from the forwarded downloader extras.
            if ("com.mivorio.dev842139.app993026.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = i.getStringExtra("com.mivorio.dev842139.app993026.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    toPath = i.getStringExtra("com.mivorio.dev842139.app993026.extra.PATH");

                    if (i.getBooleanExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = i.getParcelableExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do if this fails
                            }
                        }
                    }

                    // If the downloader receiver has already cleared the URI, because the current
                    // map held it, only the DOWNLOADED broadcast is sent; otherwise this is where
                    // the download's tracking ends and the count drops.
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        // Broadcast because the item is downloaded
                        broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            else if ("com.mivorio.dev842139.app993026.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only ends the tracking; no broadcast is sent.
                fromUri = i.getStringExtra("com.mivorio.dev842139.app993026.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.mivorio.dev842139.app993026.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error is handled like a cancel: tracking ends and no broadcast is
                // sent.
                fromUri = i.getStringExtra("com.mivorio.dev842139.app993026.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for both kinds of load: normal loads of the current file, and merge
     * loads started by mergeCache with MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            final String action = i.getAction();
            String fileName;

            if ("com.mivorio.dev842139.app993026.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // If we're supposed to merge the cache, suppress the broadcast and swap
                    if (i.getBooleanExtra("com.mivorio.dev842139.app993026.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                // Depends on the loaded map being registered under fileName; if it
                                // isn't, merged stays false and no LOADED broadcast is sent.
                                AudioCacheMap prevCache = getCache(fileName);
                                if (prevCache != null) {
                                    // The previous cache shall switch to the new listeners.
                                    // We want to merge the cache currently in memory into the previous cache.
                                    prevCache.deleteListener = deleteListener;
                                    prevCache.statusListener = statusBroadcaster;

                                    // Replace the cache currently in memory
                                    if (prevCache != currentCache && currentCache != null) {
                                        prevCache.merge(currentCache);
                                    }
                                    // The loaded map replaces the current one and is registered
                                    // under the current name, so after the merge it stands for the
                                    // current file.
                                    currentCache = prevCache;
                                    registerCache(currentFileName, currentCache);

                                    // Delete the merged cache file
                                    File prevFile = getFileStreamPath(fileName);
                                    final String path = prevFile.getAbsolutePath();
                                    if (prevFile.exists()) {
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onDeleteFinished(boolean success) {
                                                // Nothing to report once the merged file is deleted
                                            }
                                        });
                                        deleter.execute(path);
                                    }

                                    // Mark as not found
                                    markNotFound(AudioCacheService.this, fileName);

                                    if (fileName.length() > 0) {
                                        // Remove from cache
                                        if (cacheMaps != null) {
                                            // The merged file's name no longer resolves through
                                            // getCache, although its map now lives on under
                                            // currentFileName.
                                            cacheMaps.remove(fileName);
                                        }
                                    }

                                    merged = true;
                                }
                            }
                        }
                        // If we were unable to do the merge, continue suppressing the broadcast
                        if (merged) {
                            // Stamped so the merged contents count as unsaved and get written on
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // The current cache has finished loading
                        if (fileName.equals(currentFileName)) {
                            // The map was registered under this name before loading started, so
                            // this call takes the adopt branch and merges in a different in-memory
                            // map if one is current.
                            switchToFile(fileName, true);

                            // If the file was queued, we can remove it now
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // Stamped so the merged result is saved later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app993026.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is reported as cancelled; stale results for other names
                // are ignored.
                fileName = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev842139.app993026.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge, a missing file is recorded so mergeCache won't try it again. For a
                // normal load of the file in flight, an error is broadcast and the empty map
                // registered for it stays current.
                fileName = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FILENAME");

                // If we were merging the cache and it didn't exist, record this fact
                if (i.getBooleanExtra("com.mivorio.dev842139.app993026.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev842139.app993026.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Merge loads fail silently; a normal load reports only if it is the one in
                // flight.
                fileName = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FILENAME");

                // Errors while merging are ignored
                if (!i.getBooleanExtra("com.mivorio.dev842139.app993026.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles saver results for the save named in pendingSaveName. Each outcome clears that name
     * and then loads any queued file, so a queued load always waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            final String action = i.getAction();
            String fileName;

            if ("com.mivorio.dev842139.app993026.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Stamped only on success, so after a cancelled or failed save
                    // hasChangesSinceSave stays true and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev842139.app993026.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev842139.app993026.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = i.getStringExtra("com.mivorio.dev842139.app993026.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

        /**
         * Announces a completed save of the named file as an AudioCache SAVED event.
         */
        private void broadcastSaved(String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app993026.extra.FILENAME", fileName);
            localBroadcaster.sendBroadcast(intent);
        }

    }
}
