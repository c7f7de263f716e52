package com.mivorio.dev842139.app993026;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app993026.Playlist.PlaylistBuilder;
import com.mivorio.dev842139.app993026.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists on a background thread.
 */
public class Audio550644_PlaylistManager extends IntentService {
	/**
	 * The most recently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both touch these fields.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistBuilder builder;
	private volatile boolean cancelled;
	/**
	 * Used to broadcast activity to other interested parties.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Read by onDestroy on the main thread, so the status written by the worker thread is visible
	 * there.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio550644_PlaylistManager() {
		super("Audio550644_PlaylistManager");
	}

	/**
	 * Creates an Intent that can be used to let the playlist load and then broadcast the results.
	 * @param context The current context in which to send the Intent.
	 * @param fileName The name of the file from which to load the playlist.
	 */
	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.action.LOAD", null, context, Audio550644_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 makes loadPlaylist accept a file of any age. The one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new PlaylistFile();

		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);

				// If the load is cancelled or fails without an exception, the playlist stays null
				// and the status is left unchanged.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;

						// A negative age (file time after now) counts as stale unless
						// maxAgeMillisecs <= 0. For example, with a limit of 86400000 and a file
						// last modified 90000000 ms earlier, the status becomes STALE.
						if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
							playlist = loader.read(this);

							setStatus(PlaylistStatus.FRESH);

							// The service takes the list only when a PLAY waits for it.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							// File too old.
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// File does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is an IOException, so it must be caught first to tell a
				// missing file apart from other read errors.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Retrieves the status of the Playlist Manager.
	 * @param context The ContextWrapper using the manager.
	 * @return the current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Reads the persisted status, so callers outside the service see the last state even after
		// the service has stopped.
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String actionPrefix() {
		// Common prefix of the action and broadcast names used in this class.
		return "com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.";
	}

	/**
	 * Changes the current playlist for internal use.
	 * @param playlist - the Playlist to set.
	 */
	static void setCurrent(Playlist playlist) {
		// The EXPAND and SAVE actions work on this static playlist, so one must be set or loaded
		// first.
		Audio550644_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the specified Playlist, which could include changes e.g. from expanding.
	 * @param playlist The Playlist to save.
	 * @param fileName The name of the file to which the playlist should be saved.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, null file name or empty file name falls through to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistFile(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(fileName);

				// Returns here so a successful save skips the error status and error broadcast
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, /*playlistId*/null);
	}

	/**
	 * Updates the status and saves it in shared preferences.
	 * @param newStatus The new status of the PlaylistManager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before the broadcasts that read it, so error intents carry this new
		// status.
		status = newStatus;

		storeStatus("STATUS", newStatus);
	}

	/**
	 * Sends a broadcast to anyone interested that the Playlist was saved.
	 * @param fileName - the name of the file to which the Playlist was saved.
	 */
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves a status in the status preferences for this context.
	 * @param key The key of the status to store.
	 * @param status The status value to store.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error occurred.
	 * @param fileName The name of the file associated with the error (may be null if there is no file or not known).
	 * @param playlistId The id of the playlist associated with the error (may be null).
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Retrieves the most recently loaded playlist.
	 * @return the Playlist from a recent load, null if none.
	 */
	static Playlist getCurrent() {
		return currentPlaylist;
	}

	/**
	 * Determines whether the Playlist Manager is currently expanding.
	 * @param context The ContextWrapper requesting the status.
	 * @return <code>true</code> if it is expanding, otherwise <code>false</code>.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the Playlist Manager is currently loading.
	 * @param context The ContextWrapper requesting the status.
	 * @return - true if it is loading, otherwise false.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);

		// An expansion also counts as loading.
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the Playlist Manager is saving or expanding.
	 * @param context The ContextWrapper requesting the status.
	 * @return <code>true</code> if the manager is saving or expanding, otherwise <code>false</code>.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);

		// An expansion also counts as saving, because it may end with a save.
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader if it is still working and not saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistFile.State.CANCELLED;
		}
		// Cancel the builder if it is still working
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// An empty file name is rejected before any file access. The error broadcast
				// carries ERROR_LOADING.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, /*playlistId*/null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, /*playlistId*/null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Broadcast a successful load.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the playlist for fast retrieval later.
							Audio550644_PlaylistManager.currentPlaylist = loadedPlaylist;
							// Include the file name and the playlist id.
							broadcastIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast failure to load.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the load
						// stopped without an exception.
						broadcastIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static playlist set by a previous load or by
				// setCurrent.
				Playlist currentPlaylist = Audio550644_PlaylistManager.currentPlaylist;

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = currentPlaylist.id;
					// All four resource ids must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int filesId = intent.getIntExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFileName = intent.getStringExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME");
					// A missing file name still passes this check. savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							builder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);

							if (builder != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								builder.title = currentPlaylist.title;
								builder.imageUrl = currentPlaylist.imageUrl;
								builder.description = currentPlaylist.description;
								builder.artwork = currentPlaylist.artwork;
								builder.ownerClassName = currentPlaylist.ownerClassName;

								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled builder takes precedence over any result it produced.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the service that the playlist was expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast a successful expansion.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the playlist for fast retrieval later.
							Audio550644_PlaylistManager.currentPlaylist = expandedPlaylist;
							// Include the playlist id.
							broadcastIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the expanded broadcast. The status then moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist currentPlaylist = Audio550644_PlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, fileName);
			} else if ("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles the cancel action by cancelling any running load or expansion and stopping this service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so
				// cancelling works at once instead of waiting behind queued work. The flag stays
				// set for the rest of this service instance.
				cancelled = true;

				// Cancel the loader or builder if it is still working.
				if (loader != null) {
					loader.state = PlaylistFile.State.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}

				// Stop the service.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
