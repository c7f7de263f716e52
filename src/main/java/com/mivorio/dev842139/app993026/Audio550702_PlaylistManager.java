/*
 * Loads, expands and saves playlists on an IntentService worker thread. Work arrives as intents
 * carrying action strings and extras, and results go out as local broadcasts. Each step records a
 * PlaylistStatus in a volatile field and in a private SharedPreferences file under "STATUS", so
 * static helpers can report progress from any ContextWrapper. Loading sets the static
 * currentPlaylist. Expanding rebuilds that playlist from four string-array resources and replaces
 * it, and saving writes a playlist to a file. A cancel intent is handled in onStartCommand on the
 * main thread, where it marks the running file or builder cancelled for the worker to notice.
 */
package com.mivorio.dev842139.app993026;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550702_PlaylistManager extends IntentService {

    /**
     * The PlaylistFile for the load or save in progress; volatile because onStartCommand and
     * onDestroy mark it CANCELLED from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistFile storage;
    /**
     * The builder for the expansion in progress, shared with the main thread for cancellation the
     * same way as storage.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Once a cancel intent sets this, it stays true for the rest of this instance's life, so every
     * later load reports CANCELLED_LOADING and every later expand with a current playlist reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Last value passed to updateStatus; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance; load, expand and setCurrentPlaylist write it,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio550702_PlaylistManager() {
        super("Audio550702_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
     * timestamp; intents without this extra fall back to MAX_AGE_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio550702_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hrs

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app993026.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_LOAD = "com.mivorio.dev842139.app993026.Audio550702.PlaylistManager.action.LOAD";

    /**
     * Shared by every action and broadcast string here, but not by the extra keys, which lack the
     * Audio550702 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app993026.Audio550702.PlaylistManager.";
    }



    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the same preferences file that storeStatus writes and returns UNKNOWN until a status
     * has been stored; valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev842139.app993026.Audio550702.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app993026.Audio550702.PlaylistManager.action.EXPAND";

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio550702_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it;
     * broadcastManager is set in onCreate, which runs before any intent is handled.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app993026.Audio550702.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Null arguments are left out of the intent. Load and save errors pass the filename, and
     * expansion errors pass the playlist id, or neither when there was no playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String ACTION_ERROR = "com.mivorio.dev842139.app993026.Audio550702.PlaylistManager.broadcast.ERROR";

    /**
     * Returns null unless the file loads and is fresh. startTime is taken before loading, so load
     * time does not count toward age. Example: with a max age of 86,400,000 and a timestamp
     * 90,000,000 ms before startTime, age exceeds the limit, so the status becomes STALE and null
     * is returned. A timestamp after startTime gives a negative age, which is also stale unless
     * maxAgeMillisecs <= 0.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned before load so a cancel from the main thread can reach this object mid-load.
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                long startTime = System.currentTimeMillis();
                storage.load(this, playlistFilename);
                // If the load was cancelled or failed without throwing, the status stays LOADING
                // and null is returned.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = startTime - storage.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = storage.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about playlists that passed the age check.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because it is a subclass; a missing file is reported
                // as NOT_FOUND rather than a load error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app993026.Audio550702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app993026.Audio550702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app993026.Audio550702.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app993026.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app993026.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "com.mivorio.dev842139.app993026.Audio550702.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app993026.Audio550702.PlaylistManager.action.CANCEL";

    /**
     * A null playlist or a null or empty filename falls straight through to ERROR_SAVING. Success
     * sets SAVED, broadcasts and returns early, while an IOException drops to the same error path,
     * which sends the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing storage while the status is SAVING tells onDestroy to leave this write
            // alone.
            storage = new Playlist.PlaylistFile(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status, used for broadcasts, and the stored status, used by the static
     * readers, in step.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);

    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev842139.app993026.Audio550702.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is saved
                // before the next step runs.
                editor.commit();
            }
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this being set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; a load is, if still running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing or empty name
                // still moves to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers can call getCurrentPlaylist
                            // straight away.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or still LOADING when the file failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist, so a setCurrentPlaylist call during
                // expansion does not change the input.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Missing ids default to 0, which is not a valid resource id, so callers must
                    // supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the source playlist's id, name and metadata and
                            // gets its tracks from the four resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.title = playlist.title;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.ownerClassName = playlist.ownerClassName;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled from the main thread wins over any playlist it produced.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and the
                            // expanded broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs on this same thread after the EXPANDED broadcast, so the
                            // status then moves on to SAVING and SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, outputFilename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                } else {
                    // With no current playlist, the error broadcast carries neither filename nor
                    // playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid; this line covers
                // the case where it goes straight to ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
