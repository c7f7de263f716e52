/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistFile, can reject it as stale by its age, and on success makes it the static
 * current playlist. An expand rebuilds the current playlist with extra tracks taken from resource
 * string arrays through Playlist.PlaylistBuilder, and may then save it; a save writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers can check progress from other components. A cancel intent is
 * acted on in onStartCommand on the main thread, where it sets a flag and marks the running loader
 * and builder cancelled.
 */
package com.mivorio.dev842139.app993026;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550693_PlaylistManager extends IntentService {

    /**
     * Last status written by setStatus; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change this
     * object's state while the worker thread uses it. The same field holds the loader for a load
     * and for a save.
     */
    private volatile Playlist.PlaylistFile pendingLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set to true by a cancel intent; nothing in this class sets it back, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private static final String PREFS_NAME = "com.mivorio.dev842139.app993026.Audio550693.PlaylistManager";
    /**
     * 86400000 ms is 24 hours. This is the default age limit when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Preference key under which the status enum name is stored.
     */
    private static final String STATUS = "STATUS";

    private static final String FILENAME = "com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app993026.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES = "com.mivorio.dev842139.app993026.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES = "com.mivorio.dev842139.app993026.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES = "com.mivorio.dev842139.app993026.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES = "com.mivorio.dev842139.app993026.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app993026.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "broadcast.ERROR";

    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app993026.PlaylistManager.extra.STATUS";

    public Audio550693_PlaylistManager() {
        super("Audio550693_PlaylistManager");
    }

    /**
     * The max age of 0 turns the age check off, because loadPlaylist only compares ages when the
     * limit is above zero.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(Audio550693_PlaylistManager.getActionPrefix() + ACTION_LOAD, null, ctx, Audio550693_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error, and returns the
     * playlist only after a successful read. Only that success path sets FRESH and notifies
     * AudioService. A cancelled or failed load leaves the status as it was, normally LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist retVal = null;
        pendingLoader = new Playlist.PlaylistFile();
        if (pendingLoader == null)
            return retVal;

        try {
            // Taken before loading, so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            pendingLoader.load(this, filename);
            if (pendingLoader.isCancelled() || pendingLoader.hasFailed()) {
                return retVal;
            }

            // For example, with the 86400000 ms default and a timestamp 25 hours old, diff is
            // 90000000, which is above the limit, so the result is STALE. A timestamp in the
            // future gives a negative diff and is also stale.
            long diffMillisecs = now - pendingLoader.timestamp;
            if (maxAgeMillisecs > 0 && (diffMillisecs < 0 || diffMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return retVal;
            }

            retVal = pendingLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(retVal);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return retVal;
    }

    /**
     * Gives UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null or empty filename is rejected before the status reaches SAVING. Holding SAVING while
     * writing keeps onDestroy from marking this loader cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        pendingLoader = new Playlist.PlaylistFile(playlist);
        if (pendingLoader == null)
            return;

        try {
            pendingLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field first and then the preferences, so the broadcasts and the static queries
     * agree with each other.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio550693_PlaylistManager.getActionPrefix() + PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString(key, statusValue.name());
                // commit writes synchronously, so the new status can be read as soon as this
                // returns. Blocking is acceptable because callers run on the worker thread.
                editPrefs.commit();
            }
        }
    }

    /**
     * Sends the current status name with the error, so each caller sets the failure status before
     * calling this. Null filename or playlist id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio550693_PlaylistManager.getActionPrefix() + ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load or expansion still pending or running is marked cancelled when the service goes away.
     * The loader is left alone while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && pendingLoader != null
                && (pendingLoader.isPending() || pendingLoader.isRunning())) {
            pendingLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time on the worker thread, in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent = null;
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ((Audio550693_PlaylistManager.getActionPrefix() + ACTION_LOAD).equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(FILENAME);
            // A load intent with no age extra falls back to the 24-hour limit.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // Any of three cancel signals turns the result into CANCELLED_LOADING, even when a
            // playlist was read. The expander can still be set from an earlier expand.
            if (cancelled
                    || (pendingLoader != null && pendingLoader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only after a successful load.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why the load failed, for example STALE or NOT_FOUND.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ((Audio550693_PlaylistManager.getActionPrefix() + ACTION_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A snapshot of the static field, so a later change does not affect this expansion.
            final Playlist originalPlaylist = currentPlaylist;
            Playlist newPlaylist = null;
            if (originalPlaylist != null) {
                final String originalPlaylistId = originalPlaylist.id;
                final int filesResId = intent.getIntExtra(FILES_RES, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // A null filename with the flag set still gives true here, since "" does not equal
                // null; savePlaylist then reports ERROR_SAVING.
                final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            // Each of the four resource ids must name a string array;
                            // getStringArray throws Resources.NotFoundException for an id that
                            // names none, including the default 0.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The builder already has the original id and title, and these copies
                            // carry over the other metadata, so the expanded playlist keeps the
                            // original's identity.
                            expander.description = originalPlaylist.description;
                            expander.category = originalPlaylist.category;
                            expander.author = originalPlaylist.author;
                            expander.ownerClassName = originalPlaylist.ownerClassName;
                            expander.artwork = originalPlaylist.artwork;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel that arrived from the main thread while tracks were being added
                // or built.
                if (expander != null && expander.isCancelled() == true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist switches to it.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio550693_PlaylistManager.getActionPrefix() + PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // With save requested, the final status becomes SAVED or ERROR_SAVING instead
                    // of staying EXPANDED.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if ((Audio550693_PlaylistManager.getActionPrefix() + ACTION_SAVE).equals(action)) {
            // Set here and again inside savePlaylist for a valid input; for invalid input
            // savePlaylist replaces it with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(FILENAME);

            savePlaylist(playlist, filename);
        } else if ((Audio550693_PlaylistManager.getActionPrefix() + ACTION_CANCEL).equals(action)) {
            // Cancelled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once even
     * while the worker is busy. The cancel intent is still passed to super, which queues it, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((Audio550693_PlaylistManager.getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
                cancelled = true;

                // Tell a running file operation to stop
                if (pendingLoader != null) {
                    pendingLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, and the IntentService does not handle
                // intents still waiting in its queue once it is destroyed.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
