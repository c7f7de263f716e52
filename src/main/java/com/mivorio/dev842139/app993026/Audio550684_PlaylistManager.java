/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Load,
 * expand and save each record a PlaylistStatus both in a field and in SharedPreferences, so the
 * static isLoading, isExpanding and isSaving checks can read it through any ContextWrapper without
 * the service instance. The last loaded or expanded playlist is kept in a static field shared
 * across service instances; expand uses it as its source and save writes it out. A cancel intent
 * is acted on in onStartCommand on the main thread, setting flags and states that the worker
 * checks during loading and expanding.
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

/**
 * Loads and saves audio playlists.
 *
 */
public class Audio550684_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; each starts with the string returned by
     * getActionPrefix(), which the broadcast actions below also start with.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.action.CANCEL";

    // parameters sent to service
    final static String EXTRA_FILENAME = "com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * missing, onHandleIntent uses 86,400,000 ms, which is 24 hours.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app993026.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // on expand
    final static String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app993026.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // result info
    final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts, so receivers can tell
     * why an operation ended.
     */
    final static String EXTRA_STATUS = "com.mivorio.dev842139.app993026.PlaylistManager.extra.STATUS";

    // preferences
    static final String PREFS_NAME = "com.mivorio.dev842139.app993026.Audio550684.PlaylistManager";
    /**
     * Key under PREFS_NAME holding the last PlaylistStatus name; readStatus turns it back into the
     * enum with valueOf.
     */
    static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance: set by a successful load or expand and by
	 * setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled = false;
    /**
     * Mirrors the value last written to prefs; the broadcast methods read this field rather than
     * going back to prefs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    public Audio550684_PlaylistManager() {
        super("Audio550684_PlaylistManager");
    }

	/**
	 * Builds a load request with max age 0, so the saved file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent =
			new Intent(ACTION_LOAD, null, context, Audio550684_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

    /**
     * Load a playlist file.
     *
     * @return playlist or null if there was a problem loading it
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        try {
            playlistFile = new Playlist.PlaylistFile();
            if (playlistFile != null) {
                // Taken before loading, so the time spent reading the file is not counted in the
                // age.
                long now = System.currentTimeMillis();
                // if the file doesn't exist, this will throw a FileNotFoundException
                playlistFile.load(this, filename);

                // compare saved timestamp to now
                long actualAgeMillisecs = 0L;
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    actualAgeMillisecs = now - playlistFile.timestamp;
                    // A non-positive max age skips this check; a negative age means the saved
                    // timestamp is later than now and also counts as stale. Example: max 1,000 ms
                    // and a timestamp 1,500 ms old gives age 1,500, so STALE and null.
                    if (maxAgeMillisecs > 0
                            && ( actualAgeMillisecs < 0
                                || actualAgeMillisecs > maxAgeMillisecs) ) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // load the playlist
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    //----------------------------------------------------------------------------------------------
    // public static state query methods

    static PlaylistStatus readStatus(ContextWrapper context) {
        // try to read the operation status from prefs
        // default value for status is Unknown
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // A missing key leaves the result UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	/**
	 * Shared start of the action constants and of every broadcast action built below, e.g. prefix
	 * plus "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.";
	}

    /**
     * Lets other code choose the playlist that the next expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlistToSet) {
		currentPlaylist = playlistToSet;
	}

	/**
	 * A null playlist, a null or empty filename and an IOException from save all end in
	 * ERROR_SAVING and an error broadcast with no playlist ID.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean succeeded = false;

        try {
            if ( playlistToSave != null && filename != null && !"".equals(filename) ) {
                setStatus(PlaylistStatus.SAVING);
                playlistFile = new Playlist.PlaylistFile(playlistToSave);
                if (playlistFile != null) {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Sent after the status becomes SAVED, so a receiver calling isSaving gets
                    // false.
                    broadcastPlaylistSaved(filename);
                    succeeded = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    //----------------------------------------------------------------------------------------------
    // status functions

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well, matching expand requests that can end in a save.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before prefs, so broadcasts sent in this process and the static
        // checks both see the new state.
        status = newStatus;
        saveStatusToPrefs(STATUS, newStatus);
    }

    /**
     * Save some state to the prefs app storage area.
     *
     * @param key the name of the key to save
     * @param value the value to set.
     */
    private void saveStatusToPrefs(String key, PlaylistStatus value) {
        // Same file and key that readStatus reads.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so a status check made right
                // after sees the new value.
                editor.commit();
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // broadcasts

    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so callers set the status before calling this;
        // filename and playlist ID are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        // Unlike the error broadcast, no status extra is added; the action alone signals success.
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent is handled, and every broadcast
        // method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // try to abort loading or expanding
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        // The expander is cancelled regardless of status.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so status checks report a load in
            // progress at once.
            setStatus(PlaylistStatus.LOADING);

            // load the playlist from a file
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always sends 0 here, so requests built by it skip the age check.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename ends the request with ERROR_LOADING before any file access.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
        	}

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // A cancel from onStartCommand or onDestroy is noticed only here, after loading; even
            // a playlist that loaded is then dropped and not stored in currentPlaylist.
            if (cancelled
                    || (playlistFile != null && playlistFile.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()) ) { // aborting
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status extra tells receivers why, e.g. STALE or NOT_FOUND.
            if (playlist == null) {
                // broadcast not loaded (and why)
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }

            // broadcast playlist loaded
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast so a receiver calling getCurrentPlaylist gets this
                // playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING makes isLoading and isSaving report true as well.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // expand a playlist based on string array resources
            Playlist srcPlaylist = currentPlaylist;
            if (srcPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so later cancel and error broadcasts name the source playlist.
            String srcPlaylistId = srcPlaylist.id;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save happens only if the flag is set and the filename is not the empty string;
            // savePlaylist still rejects a null name.
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

            // A cancel received before the build ends the request here, before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylist.id);
                return;
            } else if (srcPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder starts from the source playlist's ID and title; the other source
                    // fields are copied below and the tracks come from the four string arrays.
                    playlistExpander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // carry over data from the source playlist
                        playlistExpander.description = srcPlaylist.description;
                        playlistExpander.imageUrl = srcPlaylist.imageUrl;
                        playlistExpander.author = srcPlaylist.author;
                        playlistExpander.ownerClassName = srcPlaylist.ownerClassName;
                        playlistExpander.artwork = srcPlaylist.artwork;

                        playlist = playlistExpander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // The builder can be cancelled from the main thread during the build; the result is
            // then discarded.
            if (playlistExpander != null && playlistExpander.isCancelled()) { // aborting
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylistId);
                return;
            }

            if (playlist != null) {
                // AudioService gets the expanded playlist before the broadcast, and any save
                // happens after both.
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is given the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);

                // broadcast playlist expanded
                if (playlist != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaces the source in currentPlaylist, so a later save or expand uses the
                     // expanded list.
                     currentPlaylist = playlist;
                     expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(expandedIntent);
                }

                // save the expanded list, if appropriate
                if (saveAfterExpanding) {
                    // savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status and sends its
                    // own broadcast.
                    savePlaylist(playlist, filename);
                }
            } else {
                // Reached when getResources returned null or the build produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, srcPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // save the playlist to a file
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no current playlist set, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread when the intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // Every intent, cancel included, is passed to super, which queues it for onHandleIntent;
        // the cancel branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
