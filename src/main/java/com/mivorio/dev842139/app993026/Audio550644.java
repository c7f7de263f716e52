package com.mivorio.dev842139.app993026;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own row click, row context menu and control button listener, so TrackListAdapter
 * gets this activity for all three roles and onClick tells the buttons apart by view id.
 */
public class Audio550644 extends MivorioActivity implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener, View.OnClickListener {

	private static boolean initialFlag = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentNavigation = new MivorioActivity.ActivityHelper();

	/** The track list */
	protected RecyclerView recycler;
	/**
	 * Kept so saveListPosition can read the first fully visible row and restoreListPosition can
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/** The bound audio service */
	private AudioService audioService;
	/** The bound audio cache service */
	private AudioCacheService audioCacheService;
	private AudioCacheApi audioCacheApi;
	/**
	 * All five receivers below go through this local manager: they are registered in onStart and
	 * unregistered in onStop, so broadcasts sent while the screen is stopped are not seen.
	 */
	private LocalBroadcastManager broadcastManager;
	/** Receiver for audio playback state changes */
	private AudioServiceReceiver audioServiceReceiver;
	/** Receiver for ringtone service results */
	private SetRingtoneReceiver setRingtoneReceiver;
	/** Receiver for playlist manager events */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** Receiver for download cache events */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * At most one cache sync runs at a time: syncCache cancels the previous task before starting a
	 * new one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;

	/** Is the audio service bound? */
	private boolean serviceBound = false;
	/** Is the cache service bound? */
	private boolean cacheBound;

	/**
	 * -1 means not yet looked up; onCreate resolves it once, and the share paths use it to name
	 * the app when there is no track text.
	 */
	int appNameResId = -1;
	/**
	 * The sound request (1 ringtone, 2 notification, 3 alarm) waiting on a permission dialog, with
	 * pendingTrackIndex as its track; -1 in either means nothing is waiting. The same 1 to 3 is
	 * passed as the permission request code, so onRequestPermissionsResult maps it back.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * When true, track 0 is started once both the list and the service are ready, unless the
	 * service is already playing; refreshList and onServiceConnected clear it after their check.
	 */
	private boolean autoPlayPending;
	/**
	 * One Toast is reused so that a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both tints start as the same value and are replaced by applyThemeColors, which onCreate
	 * calls with -1 and onToolbarSwatchReady calls again with the toolbar's button color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * True when the track arrays need the playlist manager to expand them; it decides whether
	 * onCreate loads through the manager, whether onRestart reloads and whether onStop saves, and
	 * it survives rotation through the saved state.
	 */
	private boolean playlistExpandable;
	private boolean retainedInstance;
	/**
	 * Set when a bind call is made and cleared only by onStop's unbind, so onStart and playTrack
	 * don't bind twice while the first bind has not connected yet.
	 */
	private boolean bindRequested = false;
	/**
	 * True while the track info dialog is open; the dialog's OK button and cancel clear it, and it
	 * is saved so onCreate can tell that the dialog was showing.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched behind the progress dialog; it is parceled on save, so
	 * after rotation onPrepareDialog for dialog 3 starts the load again for the same item.
	 */
	AudioItem pendingTrackItem;
	/**
	 * These five flags are all true here; each one gates a context menu entry or the share action,
	 * and the matching branches of onContextItemSelected check them again.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * The track info dialog's values, set here and by the helpers Audio550644_StreamStatusCallback,
	 * Audio550644_TrackTagsCallback, Audio550644_TitleOnlyInfoRunnable and
	 * Audio550644_InfoFailureRunnable. The dialog shows trackSummary (the tags' "Artist - Title") in
	 * its year section, under its own heading, and trackInfoShoutcast in its stream section, which
	 * the tag paths clear.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackSummary;
	String trackInfoShoutcast;
	String trackDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView, read from the live view in
	 * onSaveInstanceState and applied again in onPrepareDialog when the dialog has a description.
	 */
	int trackInfoScrollY;
	/**
	 * The inflated content of dialog 2, kept from onCreateDialog so onPrepareDialog can fill its
	 * sections each time the dialog is shown.
	 */
	private View trackInfoView;
	private int toolbarSwatch;
	/**
	 * Blink phase of the current time label: each BlinkTimer tick shows the label when this is
	 * true and hides it when false, then flips it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread, where the dialogs and
	 * views may be changed.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none, and it is used once by refreshList or onServiceConnected, whichever sees both
	 * the playlist and the service first.
	 */
	private int autoPlayTrack = -1;
	/** Task loading track info, such as title, album, etc */
	LoadTask trackInfoLoader;
	/**
	 * The refresh action, whose action view is swapped for a progress spinner while the playlist
	 * expands; null before the menu exists or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * carried across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * A spinner asked for before the menu existed; onCreateOptionsMenu shows it as soon as
	 * refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
	 * rotation and compared with the no_track string to decide whether the title may be replaced
	 * or cleared.
	 */
	private String statusText;

	/**
	 * Cached lookups of the control views; titleView and seekBar are set to null in onStop and
	 * playTrack so the next use finds them again.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Uri of a live stream whose status page could not be read; hasNewHtml returns false for it so
	 * the stream is not queried again. It is volatile, so a write made on another thread is seen
	 * by reads here.
	 */
	volatile String lastBadHtml;
	/**
	 * The playlist shown in the list; PlaylistManagerReceiver replaces it on load or expand, and
	 * onServiceConnected may swap it for the service's own object when both are the same playlist.
	 */
	private Playlist playlist;

    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder hands over the service through a reference whose get() can give null,
			// which is why the steps below test audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Draws the controls from the service's state first, so the seek bar, time labels and
			// buttons are right before the playlist is reconciled.
			updatePlaybackUi();

			// A service left paused on this playlist gets the blinking time label back, as the
			// Paused broadcast would have started it while the screen was away.
			if( audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused )
				if( blinkTimer != null )
					blinkTimer.start();

			// Three cases: a service with no playlist or an empty one is given this screen's list;
			// a service already holding this same playlist keeps its object, which then becomes
			// the screen's playlist so current track and order match; a service on some other
			// playlist is left as it is.
			if( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if( playlist.isSamePlaylist(servicePlaylist) ) {
					// use the service playlist, but remember the current track
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
					if( adapter != null )
						adapter.setPlaylist(servicePlaylist);
				}

				// The launch request is honoured only when the service is stopped, or paused on
				// another playlist; either way it is consumed here so refreshList does not start
				// it a second time.
				if( autoPlayTrack >= 0 ) {
					// As in refreshList, a track already playing is not interrupted.
					if( audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) )
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if( autoPlayPending ) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are drawn from getShuffleMode and getRepeatMode, which prefer the stored
			// preferences over the playlist's and service's own modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The service is given its file and this screen's file before syncCache runs, because
			// CacheSyncTask needs the cache service bound and its entries loaded.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio550644_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Dropping the flag lets the next onStart bind the cache service again.
			audioCacheApi = null;
		}
	};

	/** Blinks the current time while playback is paused */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The label may not have been looked up yet, in which case the tick does nothing and
			// the phase does not change.
			if( currentTimeView != null ) {
				if( titleBlinkOn )
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Hands a newly loaded playlist to the service without losing what is playing. If the service
	 * holds a list equal to the screen's, it is simply replaced. If it holds the same playlist in
	 * another form, the playing item is looked up in the new list, first as an item and then by
	 * uri, and made current there; if it holds a different playlist, the method returns and the
	 * service keeps playing its own. A service with no playlist is given the new one directly.
	 */
	private void syncPlaylist(Playlist playlist) {
		int currentIndex;
		if( audioService != null && playlist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null ) {
				Playlist.logPlaylists();
				if( !servicePlaylist.isEqualTo(Audio550644.this.playlist) ) {
					if( servicePlaylist.isSamePlaylist(playlist) ) {
						// use the current playlist, but remember the current track
						currentIndex = servicePlaylist.getCurrentIndex();
						if( currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) ) {
							// the current index may be -1 or not match the item that is currently playing
							AudioItem currentPlayingItem = audioService.getCurrentItem();
							if( currentPlayingItem != null ) {
								currentIndex = playlist.indexOf(currentPlayingItem);
								if( currentIndex == -1 )
									currentIndex = playlist.indexOf(currentPlayingItem.uri);
							} else
								currentIndex = -1;
						}

						// An index of -1 from both lookups fails this test, so the new playlist
						// keeps whatever current index it was loaded with.
						if( playlist.isValidIndex(currentIndex) )
							playlist.setCurrentIndex(currentIndex);
					}
					else
						return;
				}

				// The player state is copied into the playlist so that saveListPosition stores the
				// state the service is really in.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

    /**
     * Builds the share text for one track: the title, then the non-empty fields of album, artist
     * and year in parentheses, then the uri when the item shows it. For example title "Song",
     * album "A", artist "B" and an empty year give "Song (A, B)". Without a title only the uri is
     * used, and the result is placed into the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if( audioItem != null ) {
            String title = audioItem.title;
            if( title != null && title.length() > 0 ) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if( haveAlbum || haveArtist || haveYear ) {
                    title += " (";

                    if( haveAlbum ) {
                        title += album;
                        if( haveArtist )
                            title += ", " + artist;
                        if( haveYear )
                            title += ", " + year;
                    } else if( haveArtist ) {
                        title += artist;
                        if( haveYear )
                            title += ", " + year;
                    } else if( haveYear )
                        title += year;

                    title += ")";
                }

                if(audioItem.showsUri()) {
                    if(title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                result = title;
            } else {
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                    result = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a sound once storage write access is held. Without it, either a rationale dialog is
     * shown first or the system request is made at once, with the sound type as request code, and
     * onRequestPermissionsResult finishes the job. With access granted, the type is mapped to its
     * RingtoneManager type, the sound is set and the pending request is cleared.
     */
    private void requestSavePermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(Audio550644.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio550644.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog's OK asks for the permission and keeps the pending request
				// for onRequestPermissionsResult; Cancel, any other button and dismissing the
				// dialog all drop it.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingSoundType, not the soundType argument, is used here
								// because the listener runs after the method has returned; both
								// hold the same value unless another request came in between.
								ActivityCompat.requestPermissions(Audio550644.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								break;
							}
							default: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		} else {
			// Type codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
			// nothing but still clears the pending request.
			switch (soundType) {
				case 1: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Used when the app may not change system settings. Confirming opens the system screen that
	 * grants this for the app, with request code 50, and onActivityResult then goes on to
	 * requestSavePermission with the kept type and index; Cancel or dismissing drops the request.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package uri makes the system screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev842139.app993026"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons, so each caller tells OK from Cancel by the which argument;
	 * tapping outside or pressing back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager service to load the playlist saved in Audio550644_playlist.json,
	 * accepting it only if it is no older than maxAgeMs; PlaylistManagerReceiver then installs the
	 * loaded list or, on PLAYLIST_NOT_LOADED, calls expandPlaylist. 86400000 ms, as passed by
	 * onCreate and onRestart, is 24 × 60 × 60 × 1000, one day; 0 is passed when a track info
	 * dialog must be restored.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.action.LOAD", null, Audio550644.this, Audio550644_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", "Audio550644_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * False when the cache service is not bound or the name is empty, so callers treat a missing
	 * service the same as a missing file.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Brings the cache entries of every playlist item in line with the device and the player.
	 * Pinned items stay pinned only while shared storage is mounted and the cached file exists.
	 * DOWNLOADED items become pinned under the same test, or fall back to NONE. Returns true when
	 * anything was changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCache before execute; the task reads the activity's fields from its
		 * background thread.
		 */
		Audio550644 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			// The playlist is read once for the null test, while the loops below read
			// activity.playlist again on each use.
			Playlist playlist = activity.playlist;
			boolean modified = false;
			if( playlist != null && activity.audioCacheService != null ) {
				// Storage and network state are tested once per run and used for every item.
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean online = NetworkUtils.isOnline();

				if( activity.audioService != null ) {
					// When the service is on another playlist, AudioItem.empty() is used for the
					// current track, and every check of isCurrentTrack below is paired with
					// inQueue, so no item of this list is then treated as the one playing.
					boolean inQueue = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = inQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// A cancel from syncCache or onStop ends the loop before the next item,
					// leaving later items unsynced until the next run.
					for( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem(i);
						if( item == null )
							continue;

						String uri = item.uri;
						boolean isCurrentTrack = item.matches(currentTrack);
						if( activity.audioCacheService.hasItem(uri) ) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A pinned item is unpinned when storage is unmounted or its file is
							// gone; otherwise it is left as it is.
							if( cacheItem.pinned ) {
								if( !(storageAvailable && activity.cachedFileExists(cacheItem.uri)) ) {
									activity.audioCacheService.setItemPinned(uri, false);
									modified = true;
								}
							} else if( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
								if( storageAvailable && activity.cachedFileExists(cacheItem.uri) )
									activity.audioCacheService.setItemPinned(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								modified = true;
							}

							CacheItem.Status cacheStatus = cacheItem.status;
							// Queued downloads start only while online, and never for live streams
							// or local items. A PLAYING or STREAMING mark left on any track other
							// than the one now playing is reset to STOPPED.
							if( online && cacheStatus == CacheItem.Status.QUEUED ) {
								if( item.isRemote() && !item.trackType.isLiveStream() )
									activity.audioCacheService.download(item.uri);
							} else if( (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) && (!inQueue || !isCurrentTrack) ) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
								modified = true;
							}
						}

						// The current track's entry follows the player: playing streamed gives
						// STREAMING, playing otherwise gives PLAYING, paused gives PAUSED, and any
						// other player state leaves the entry as it was.
						if( inQueue && isCurrentTrack ) {
							CacheItem.Status newStatus;
							if( activity.audioService.isPlaying() ) {
								if( activity.audioService.isStreaming() )
									newStatus = CacheItem.Status.STREAMING;
								else
									newStatus = CacheItem.Status.PLAYING;
							} else {
								if( !activity.audioService.isPaused() )
									continue;
								newStatus = CacheItem.Status.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, newStatus);
							modified = true;
						}
					}
				} else {
					// Without the player bound, only the storage pass is made: pinned entries
					// whose file is gone are unpinned, and DOWNLOADED entries are pinned or reset
					// to NONE; playback marks are left alone.
					int count = activity.playlist.size();
					for( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem(i);
						if( item == null )
							continue;

						String uri = item.uri;
						if( activity.audioCacheService.hasItem(uri) ) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if( cacheItem.pinned ) {
								if( storageAvailable && activity.cachedFileExists(cacheItem.uri) )
									continue;
								activity.audioCacheService.setItemPinned(uri, false);
							} else {
								if( cacheItem.status != CacheItem.Status.DOWNLOADED )
									continue;
								if( storageAvailable && activity.cachedFileExists(cacheItem.uri) )
									activity.audioCacheService.setItemPinned(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
							}
							modified = true;
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the run changed something and was not cancelled, since
			// a newer run will redraw it anyway.
			if( !isCancelled() && (Boolean) result && activity.recycler != null ) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Runs CacheSyncTask once the cache is bound and again whenever the list is (re)loaded, as it
	 * needs both.
	 */
	private void syncCache() {
		// cancel(true) may interrupt the old run mid-loop; its onPostExecute is not called after a
		// cancel, so only the new run redraws the list.
		if( cacheTask != null )
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Called with the result of a live stream's status load, or LoadResult.empty() when there is
	 * none. It clears the loader state at once, then on the main thread drops the progress dialog
	 * and fills the info fields for dialog 2. With a real result the title gets the stream's song
	 * title after a blank line, and the stream section lists online or offline state, listeners,
	 * peak, maximum and bitrate; a status of 0 reads as offline.
	 */
	void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if( handler != null ) {
			// Posted to the handler, so the dialogs change after the current one has been
			// prepared. Dialog 3 is removed before dialog 2 is shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcastInfo = "";
					String line = System.getProperty("line.separator");
					String trackInfo;
					// LoadResult.empty() is compared by identity, as every failure path of
					// AsyncLoader returns it, and then only the item's title is shown.
					if( loadResult != null && loadResult != LoadResult.empty() ) {
						if( loadResult.getSongTitle().length() > 0 )
							trackInfo = audioItem.title + line + line + loadResult.getSongTitle();
						else
							trackInfo = audioItem.title;

						shoutcastInfo =
							(getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + line +
							getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + line +
							getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + line +
							getString(R.string.metadata_max_listeners, loadResult.maxListeners) + line +
							getString(R.string.metadata_bitrate, loadResult.bitrate);
					} else
						trackInfo = audioItem.title;

					trackTitle = trackInfo;
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and summary are cleared because a stream status has no tags,
					// and stale values from an earlier track would otherwise stay in the dialog.
					trackArtist = "";
					trackAlbum = "";
					trackSummary = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Before the menu exists there is no item to put the spinner on, so the request is remembered
	 * in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		if( refreshMenuItem != null ) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}

	/**
	 * Clearing progressWhenReady as well keeps a menu created later from showing a spinner that is
	 * no longer wanted.
	 */
	private void hideRefreshMenu() {
		if( refreshMenuItem != null )
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressWhenReady = false;
	}

	/**
	 * Has the playlist manager rebuild the playlist from the resource arrays. A new empty playlist
	 * carrying this screen's name, modes and owner is made the manager's current one, the intent
	 * names the file, title, description and type arrays and asks for a save to the json file
	 * afterwards, and the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550644_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio550644/playlist_5";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist tempPlaylist = builder.build();
		Audio550644_PlaylistManager.setCurrent(tempPlaylist);
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550644_track_files);
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550644_track_titles);
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550644_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550644_track_types);
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", "Audio550644_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshMenu();
	}

	/**
	 * Puts the playlist into the list, creating the adapter the first time and swapping its
	 * playlist later, then restores the scroll position and starts a cache sync. A launch request
	 * plays only when the service is stopped, or paused on another playlist: for example with
	 * autoPlayTrack 3 and the service paused on a different list, track 3 starts; with the service
	 * playing, nothing starts and the request is still consumed.
	 */
	private void refreshList() {
		RecyclerView.Adapter adapter;
		if( recycler == null )
			return;

		adapter = recycler.getAdapter();
		if( adapter == null ) {
			recycler.setAdapter(new TrackListAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio550644));
		} else {
			adapter = recycler.getAdapter();
			if( adapter != null )
				((TrackListAdapter) adapter).setPlaylist(playlist);
		}

		restoreListPosition();
		syncCache();
		if( playlist != null && audioService != null ) {
			if( autoPlayTrack >= 0 ) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if( audioService.isStopped() || (audioService.isPaused() && !isSame) )
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if( !autoPlayPending )
					return;
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if( audioService.isStopped() || (audioService.isPaused() && !isSame) )
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The list's current index is set first, so the row is marked even when nothing can be played.
	 * Playing needs both an adapter row at that index and a bound service; the play intent then
	 * carries the index and the playlist is handed over before it is sent.
	 */
	private void playTrack(int trackIndex) {
		if( playlist != null )
			playlist.setCurrentIndex(trackIndex);

		TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
		if( (adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app993026.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// The title view is looked up again on the next setTrackTitle call.
			titleView = null;
			if( !serviceBound ) {
				bindRequested = true;
				// When unbound, the play intent itself is used to bind, and bindRequested stops
				// onStart from binding a second time.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// When already bound, the controls are redrawn at once instead of waiting for the
			// service's broadcasts.
			updatePlaybackUi();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and player state are written here, so a restart or a playlist reload
		// can bring them back.
		saveListPosition();
		retainedInstance = false;
	}

	/**
	 * Stores the first fully visible row and, when there is a playlist, the player state name and
	 * current index in this activity's own preferences; commit writes them before returning.
	 */
	private void saveListPosition() {
		SharedPreferences prefs;
		SharedPreferences.Editor edit;
		int firstVisible;
		if( layoutManager != null ) {
			int listIndex = 0;
			// When no row is fully visible, 0 is stored.
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( firstVisible != RecyclerView.NO_POSITION )
				listIndex = firstVisible;
			prefs = getPreferences(MODE_PRIVATE);
			if( prefs == null )
				return;
			edit = prefs.edit();
			if( edit == null )
				return;
			edit.putInt("listIndex", listIndex);
			if( playlist != null ) {
				edit.putString("playerState", playlist.playerState.name());
				edit.putInt("currentTrack", playlist.getCurrentIndex());
			}
			edit.commit();
		}
    }

	/**
	 * The stored row is read back with 0 as default, so a first run starts at the top; refreshList
	 * calls this after each new playlist.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs;

		prefs = getPreferences(MODE_PRIVATE);
		if( prefs != null ) {
			int index = prefs.getInt("listIndex", 0);
			if( layoutManager != null )
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * The view is found lazily and cached, so calls made before the layout has the control bar
	 * only do nothing.
	 */
	private void setCurrentTimeText(String text) {
		TextView view = currentTimeView;
		if( view == null ) {
			view = (TextView) findViewById(R.id.time_current);
			currentTimeView = view;
		}

		if( view != null )
			view.setText(text);
	}

	/**
	 * Stops the blinking and forces the label visible, as a stop during the hidden phase would
	 * otherwise leave the time hidden.
	 */
	private void resetProgressIndicator() {
		if( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTimeText(String text) {
		TextView view = totalTimeView;
		if( view == null ) {
			view = (TextView) findViewById(R.id.time_total);
			totalTimeView = view;
		}

		if( view != null )
			view.setText(text);
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch( type ) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Gives the name "audio_event", built by lowering the case of "Audio".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is updated even when no view is found, so the saved state and the no_track tests
	 * reflect the last title asked for.
	 */
	private void setTrackTitle(String text) {
		TextView view = titleView;
		statusText = text;
		if( view == null ) {
			view = (TextView) findViewById(R.id.track_title);
			titleView = view;
		}

		if( view != null )
			view.setText(text);
	}

	/**
	 * A named preferences file, unlike getPreferences, so the REPEAT_MODE and PLAYLIST_MODE keys
	 * stored here are shared with any screen that opens the same name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev842139.app993026.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode gives OFF when nothing is stored, so the playlist and service fallbacks apply
	 * only when no preferences object is returned; a stored name that is not a RepeatMode makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if( mode == null ) {
			if( playlist != null )
				mode = playlist.repeatMode;
			else {
				if( audioService != null )
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * As getRepeatMode: the stored value, SEQUENTIAL by default, takes priority over the
	 * playlist's and the service's shuffle modes.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if( mode == null ) {
			if( playlist != null )
				mode = playlist.shuffleMode;
			else {
				if( audioService != null )
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if( prefs != null )
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode result = null;
		if( prefs != null )
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		return result;
	}

	/**
	 * True when the service holds this screen's playlist, whatever its player state; it is not a
	 * test for sound playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * "phone" is the telephony service name; a device without a TelephonyManager is treated as
	 * having a phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		boolean result;
		// A missing TelephonyManager counts as having a phone.
		if( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
			result = true;
		else
			result = false;

		return result;
	}

	/**
	 * Before API level 23 (M) the write-settings permission is granted at install, so no check is
	 * needed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when shared
	 * storage is mounted for writing.
	 */
	private static boolean isStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and for
	 * ringtones a phone. Each failure shows its own toast; when all pass, SetRingtoneService gets
	 * the item, the playlist folder and the type, and reports back through the SetRingtoneReceiver
	 * broadcasts.
	 */
	private void setAsSound(int index, int soundType) {
		AudioItem audioItem;

		if( !isStorageMounted() ) {
			Toast.makeText(Audio550644.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		} else {
			if( playlist != null ) {
				if( playlist.isValidIndex(index) )
					audioItem = playlist.getItem(index);
				else
					audioItem = null;

				if( audioItem != null ) {
					Intent intent;
					if( audioItem.trackType.isLiveStream() ) {
						Toast.makeText(Audio550644.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						// A ringtone can be set only on a device with phone hardware.
						// Notification and alarm sounds can always be set.
						if( hasCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE ) {
							intent = new Intent(Audio550644.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev842139.app993026.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev842139.app993026.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev842139.app993026.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else
							Toast.makeText(Audio550644.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio550644.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio550644.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission; the outcome is read from canWriteSettings, not
        // resultCode, and a granted permission goes on to the storage permission step for the kept
        // track.
        if( requestCode == 50 ) {
            if( canWriteSettings() ) {
				if( pendingSoundType != -1 && pendingTrackIndex != -1 )
					requestSavePermission(pendingSoundType, pendingTrackIndex);
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onTrackClick(int trackIndex) {
		// A negative index, such as RecyclerView.NO_POSITION from a row being removed, is ignored.
		if( trackIndex < 0 )
			return;

		playTrack(trackIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
		// trackIndex becomes each item's id, which onContextItemSelected reads back. Group 6 is
		// track info; groups 1 to 4 are ringtone, notification, alarm and share.
		if( playlist != null && playlist.isValidIndex(trackIndex) ) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if( audioItem != null ) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is left out on devices without phone hardware, matching the check
			// in setAsSound.
			if( showRingtoneMenu && hasCellularPhone() )
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if( showNotificationMenu )
				contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if( showAlarmMenu )
				contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if( showShareMenu )
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			// Tracks that can be downloaded (the test of groups 11 and 12 in onContextItemSelected)
			// get the cache entries of groups 11 to 19. Group 15 plays as 14 does, so one entry
			// serves both.
			if( audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream() ) {
				contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
				contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
				contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Items without an id, which are not from this screen's track menu, go to super.
		if( menuItem.getItemId() != -1 ) {
			int groupId = menuItem.getGroupId();
			// Group 6, track info, is handled in the else branch below; every other group reads
			// the track index from the item id.
			if( groupId != 6 ) {
				Intent intent = null;
				boolean refresh = false;
				int index = menuItem.getItemId();
				switch( groupId ) {
					// Setting a sound needs two grants: write settings first, then storage through
					// requestSavePermission; the pending type and index carry the request through
					// both dialogs.
					case 1:
						if( showRingtoneMenu ) {
							if( canWriteSettings() ) {
								requestSavePermission(1, index);
							} else
								requestWriteSettingsPermission(1, index);
						}
						break;
					case 2:
						if( showNotificationMenu ) {
							if( canWriteSettings() ) {
								requestSavePermission(2, index);
							} else
								requestWriteSettingsPermission(2, index);
						}
						break;
					case 3:
						if( showAlarmMenu ) {
							if( canWriteSettings() ) {
								requestSavePermission(3, index);
							} else
								requestWriteSettingsPermission(3, index);
						}
						break;
					// The share text comes from describeItem, with the app title used when it is
					// empty; the share chooser opens only when an intent was built.
					case 4:
						if( showShareMenu ) {
							if( playlist != null ) {
								AudioItem audioItem = playlist.getItem(index);
								if( audioItem != null ) {
									String text = describeItem(audioItem);
									if( text.length() == 0 )
										text = getString(R.string.listening_to, ActivityHelper.getAppTitle(Audio550644.this, appNameResId));
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								} else
									Toast.makeText(Audio550644.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(Audio550644.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if( intent != null )
								startActivity(intent);
						}
						break;
					// Download and play: a PendingIntent for AudioService's PLAY action carries
					// the track index, player type 0, the playlist id, the manager's action
					// prefix, the title and a further PendingIntent that reloads the playlist
					// file, and it goes to the cache service with the download. When the cache
					// service is bound it is called directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY set carries the same PendingIntent.
					case 11:
						if( playlist != null ) {
							AudioItem audioItem = playlist.getItem(index);
							if( audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream() ) {
								// Two separate request codes are used so the play and reload
								// PendingIntents don't match each other. Intents that differ only
								// in extras would otherwise resolve to one PendingIntent, and
								// without FLAG_UPDATE_CURRENT an existing match is reused with its
								// old extras.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev842139.app993026.audio.action.PLAY", null, Audio550644.this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev842139.app993026.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);

								if( currentPlaylist != null )
									playIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYLIST_ID", currentPlaylist.id);
								playIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYLIST_MANAGER_PREFIX", Audio550644_PlaylistManager.actionPrefix());

								if( title != null && !title.isEmpty() )
									playIntent.putExtra("com.mivorio.dev842139.app993026.extra.TITLE", title);

								Intent loadIntent = Audio550644_PlaylistManager.loadIntent(Audio550644.this, "Audio550644_playlist.json");
								// FLAG_IMMUTABLE keeps the receiving service from changing the
								// reload intent's extras.
								playIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

								PendingIntent pendingIntent = PendingIntent.getService(Audio550644.this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
								if( pendingIntent != null ) {
									if( audioCacheService != null )
										audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
									else {
										intent = new Intent("com.mivorio.dev842139.app993026.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									analyticsEventName();
									getActivityTitleForAnalytics();
								} else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
						break;
					// Download only: the same remote and non-live test as group 11, with AUTOPLAY
					// false in the unbound case.
					case 12:
						if( playlist != null ) {
							AudioItem audioItem = playlist.getItem(index);
							if( audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream() ) {
								if( audioCacheService != null )
									audioCacheService.download(audioItem.uri);
								else {
									intent = new Intent("com.mivorio.dev842139.app993026.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;
					// Cancelling a download is done only through the bound service; with it
					// unbound the selection does nothing.
					case 13:
						if( playlist != null && audioCacheService != null ) {
							AudioItem selected = playlist.getItem(index);
							if( selected != null )
								audioCacheService.cancelDownload(selected.uri);
						}
						break;
					case 14:
					case 15:
						playTrack(index);
						analyticsEventName();
						getActivityTitleForAnalytics();
						break;
					// Pause acts only when the chosen row is the service's current track of this
					// same playlist, so pausing a row that is not playing does not pause another
					// track.
					case 16:
						if( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio550644.this, audioService.getClass());
							startService(pauseIntent);
						}
						break;
					case 17:
						if( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio550644.this, audioService.getClass());
							startService(stopIntent);
						}
						break;
					// Rewind: on the playing track the service seeks to 0 and the cached position
					// is reset; on any other row only the cached position is reset, which needs
					// the cache service. The list is then redrawn so the row shows the new
					// position.
					case 18:
						if( audioService != null && playlist != null ) {
							if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if( audioCacheService != null )
									audioCacheService.setItemPosition(playlist.getUri(index), 0);
								refresh = true;
							} else {
								if( audioCacheService != null ) {
									audioCacheService.setItemPosition(playlist.getUri(index), 0);
									refresh = true;
								}
							}

							if( refresh ) {
								RecyclerView.Adapter adapter = recycler.getAdapter();
								if( adapter != null )
									adapter.notifyDataSetChanged();
							}
						}
						break;
					// Deleting uses the bound cache service when there is one, and a DELETE intent
					// to start it otherwise.
					case 19:
						if( playlist != null ) {
							AudioItem selected = playlist.getItem(index);
							if( selected != null ) {
								if( audioCacheService != null )
									audioCacheService.deleteItem(selected.uri);
								else {
									intent = new Intent("com.mivorio.dev842139.app993026.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", selected.uri);
									startService(intent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(menuItem);
				}
			} else {
				// Track info keeps the item and opens progress dialog 3, whose onPrepareDialog
				// starts the actual load.
				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem(menuItem.getItemId());
					if( audioItem != null ) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
			}

			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onClick(View view) {
		if( view != null ) {
			int viewId = view.getId();
			Intent intent;
			// Play hands the screen's playlist to the service and starts at its current index, or
			// at 0 without a playlist.
			if( viewId == R.id.play ) {
				if( audioService != null ) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, Audio550644.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev842139.app993026.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if( viewId == R.id.pause ) {
				if( audioService != null ) {
					intent = new Intent(audioService.getPauseAction(), null, Audio550644.this, audioService.getClass());
					startService(intent);
				}
			} else if( viewId == R.id.stop ) {
				if( audioService != null ) {
					intent = new Intent(audioService.getStopAction(), null, Audio550644.this, audioService.getClass());
					startService(intent);
				}
			} else if( viewId == R.id.prev ) {
				// Previous and next go to the service while it holds this playlist; otherwise only
				// the list's own current index moves, and the list is redrawn to show it without
				// starting playback.
				if( isPlaylistPlaying() ) {
					intent = new Intent(audioService.getPreviousAction(), null, Audio550644.this, audioService.getClass());
					startService(intent);
				} else {
					if( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if( adapter != null )
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(viewId == R.id.next) {
				if(isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if( viewId == R.id.indicator_shuffle ) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
				// stored mode.
				if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if( viewId == R.id.indicator_repeat ) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch( mode ) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, the playlist and the indicator and stores it under
	 * REPEAT_MODE, so getRepeatMode returns it from then on. The toast appears only with non-empty
	 * text; the options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String tooltipText) {
		SharedPreferences prefs;
		SharedPreferences.Editor edit;

		if( audioService != null )
			audioService.setRepeatMode(mode);
		if( playlist != null )
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		prefs = getPrefs();
		if( prefs != null ) {
			edit = prefs.edit();
			if( edit != null ) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if( tooltipText != null && tooltipText.length() > 0 )
			showToast(tooltipText);
	}

	/**
	 * ONE_TRACK gets the repeat-one icon, ALL_TRACKS the repeat icon in the active tint, and OFF
	 * or any other mode the repeat icon in the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if( view != null ) {
			int res;
			switch( mode ) {
				case OFF:
					res = R.drawable.ic_repeat_black_24dp;
					view.setImageDrawable(this.getResources().getDrawable(res));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					res = R.drawable.ic_repeat_one_black_24dp;
					view.setImageDrawable(this.getResources().getDrawable(res));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					res = R.drawable.ic_repeat_black_24dp;
					view.setImageDrawable(this.getResources().getDrawable(res));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					res = R.drawable.ic_repeat_black_24dp;
					view.setImageDrawable(this.getResources().getDrawable(res));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode on both the screen's playlist and the service's. The service's list is
	 * shuffled only when its order differs from the screen's; when both are the same object, which
	 * onServiceConnected can cause, it has just been shuffled and is not shuffled a second time.
	 * The mode is then shown and stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String tooltipText) {
		SharedPreferences prefs;
		SharedPreferences.Editor edit;

		if( playlist != null ) {
			playlist.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE ) {
				boolean reshuffle = true;
				if( playlist != null )
					reshuffle = !servicePlaylist.hasSameOrder(playlist);
				if( reshuffle )
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		prefs = getPrefs();
		if( prefs != null ) {
			edit = prefs.edit();
			if( edit != null ) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if( tooltipText != null && tooltipText.length() > 0 )
			showToast(tooltipText);
	}

	/**
	 * SHUFFLE only changes the tint and keeps the drawable already set, while SEQUENTIAL and other
	 * modes reset the shuffle icon in the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if( button != null ) {
			int res;
			switch( mode ) {
				case SEQUENTIAL:
					res = R.drawable.ic_shuffle_black_24dp;
					button.setImageDrawable(this.getResources().getDrawable(res));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					res = R.drawable.ic_shuffle_black_24dp;
					button.setImageDrawable(this.getResources().getDrawable(res));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio550644_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens are read from R.array.activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static helper, with "material" as its second argument.
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A title color of -1 leaves the control bar's background as it is; the button color is passed
	 * on even when it is -1, in which case applyThemeColors takes the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int btnColor) {
		if( titleColor != -1 ) {
			toolbarSwatch = titleColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if( layout != null ) {
				layout.setBackgroundColor(this.toolbarSwatch);
			}
		}

		applyThemeColors(btnColor);
	}

	/**
	 * Picks the tints for the control bar. A swatch of -1 takes the text color of the toolbar
	 * theme, and leaves activeColor as it was when that theme can't be resolved. The inactive tint
	 * starts equal to the active one and becomes the theme's secondary color when the theme is
	 * found. The play, pause, previous and next icons and the title and time labels get the active
	 * tint, the shuffle and repeat indicators the inactive one.
	 */
	private void applyThemeColors(int swatchColor) {
		if( swatchColor == -1 ) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if( themeResId != 0 ) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
				this.activeColor = swatchColor;
			}
		} else
			this.activeColor = swatchColor;

		this.inactiveColor = this.activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if( themeResId != 0 )
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), this.activeColor);

		ImageView iconView = (ImageView) findViewById(R.id.play);
		if( iconView != null )
			iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		iconView = (ImageView) findViewById(R.id.pause);
		if( iconView != null )
			iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if( textView != null )
			textView.setTextColor(this.activeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if( textView != null )
			textView.setTextColor(this.activeColor);

		iconView = (ImageView) findViewById(R.id.prev);
		if( iconView != null )
			iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		iconView = (ImageView) findViewById(R.id.next);
		if( iconView != null )
			iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if( iconView != null )
			iconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if( iconView != null )
			iconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if( textView != null )
			textView.setTextColor(this.activeColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * With no service, or the service on another playlist, the controls are reset to an empty
	 * state showing no_track. Otherwise the seek bar is enabled and, once the service is prepared,
	 * gets the duration as its maximum and the current position, with both time labels formatted.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if( seekBar != null ) {
		if( audioService == null || !isPlaylistPlaying() ) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons( false );
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetProgressIndicator();
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if( adapter != null )
				adapter.notifyDataSetChanged();
		} else {
			seekBar.setEnabled(true);
			if( audioService.isPrepared() ) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when it is missing or reads no_track, so an error or
				// status text already shown is kept.
				if( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getCurrentPosition();

				String timeString;

				// A position or duration of -1 is unknown, and is shown as 0:00.
				if( seekPosition != -1 ) {
					seekBar.setProgress(seekPosition);
					timeString = TimeFormatter.format(seekPosition);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);

				seekPosition = audioService.getDuration();

				if( seekPosition != -1 )
					timeString = TimeFormatter.format(seekPosition);
				else
					timeString = "0:00";

				setTotalTimeText(timeString);
				// While playing, progressRunnable is scheduled one second (1000 ms) later and
				// keeps rescheduling itself.
				if( audioService.isPlaying() ) seekBar.postDelayed(progressRunnable, 1000L);
			} else {
				seekBar.setProgress(0);
			}

			// A new listener is attached on each call; only user drags seek, and only while the
			// service holds this playlist, though the time label follows the drag in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser){
					if(fromUser) {
						if(audioService != null) {
								if(isPlaylistPlaying()) audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
		                }

				@Override
				public void onStartTrackingTouch(SeekBar bar){

				}

				@Override
				public void onStopTrackingTouch(SeekBar bar){

				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
        }
    }

	/**
	 * Updates the bar and the time label each second; it stops when the service is not playing or
	 * seekBar is null, which onStop causes by clearing it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override public void run() {
			if( audioService != null ) {
                if( seekBar != null ) {
                    int seekPosition = audioService.getCurrentPosition();
                    if( seekPosition != -1 ) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if( audioService.isPlaying() ) seekBar.postDelayed(this, 1000L);
                }
		    }
        }
    };

	/**
	 * Pause shows only when the service plays and holds this playlist; exactly one of the two
	 * buttons is visible afterwards, when both are found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton;

		if( isPlaying && isPlaylistPlaying() )
			showPauseButton = true;
		else
			showPauseButton = false;

		if( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if( playButton != null ) {
			if( !showPauseButton )
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}

		if( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if( pauseButton != null ) {
			if( showPauseButton )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for any uri other than the last stream whose status could not be read; a null uri gives
	 * false.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private void showToast( String text ) {
		if( text != null && text.length() > 0 ) {
			if( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			// makeText can't give null, so the test only keeps the toast use guarded.
			if( toast != null ) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		// Dialog 2 shows the track info and dialog 3 is the spinner shown while it loads; other
		// ids go to super.
		switch( dialogId ) {
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.audio_track_info_summary);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					}
				).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}
				).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling stops the load and removes the dialog, so the next
                            // showDialog(3) builds a fresh dialog and onPrepareDialog starts a new
                            // load.
                            if (trackInfoLoader != null) {
                              trackInfoLoader.cancel(true);
                              trackInfoLoader = null;
                              pendingTrackItem = null;
                              removeDialog(3);
                            }
                        }
                    }
                );
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		// For dialog 2, each section is shown with its heading and divider only when its text is
		// non-empty, and hidden otherwise, in the order title, artist, album, summary, stream
		// status and description. The title is always shown, with track_has_no_title when it is
		// empty.
		if( dialogId == 2 ) {
			if( showingTrackInfo && trackInfoView != null ) {
				TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if( trackInfoTextView != null )
					trackInfoTextView.setText(
						trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

				View trackInfoHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if( trackArtist != null && trackArtist.length() > 0 ) {
					if( trackInfoHeaderView != null )
						trackInfoHeaderView.setVisibility(View.VISIBLE);
					if( trackInfoLineView != null )
						trackInfoLineView.setVisibility(View.VISIBLE);
					if( trackInfoTextView != null ) {
						trackInfoTextView.setText(trackArtist);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if( trackInfoHeaderView != null )
						trackInfoHeaderView.setVisibility(View.GONE);
					if( trackInfoLineView != null )
						trackInfoLineView.setVisibility(View.GONE);
					if( trackInfoTextView != null )
						trackInfoTextView.setVisibility(View.GONE);
				}

				trackInfoHeaderView = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if( trackAlbum != null && trackAlbum.length() > 0 ) {
					if( trackInfoHeaderView != null )
						trackInfoHeaderView.setVisibility(View.VISIBLE);
					if( trackInfoLineView != null )
						trackInfoLineView.setVisibility(View.VISIBLE);
					if( trackInfoTextView != null ) {
						trackInfoTextView.setText(trackAlbum);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if( trackInfoHeaderView != null )
						trackInfoHeaderView.setVisibility(View.GONE);
					if( trackInfoLineView != null )
						trackInfoLineView.setVisibility(View.GONE);
					if( trackInfoTextView != null )
						trackInfoTextView.setVisibility(View.GONE);
				}

				trackInfoHeaderView = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if( trackSummary != null && trackSummary.length() > 0 ) {
					if( trackInfoHeaderView != null )
						trackInfoHeaderView.setVisibility(View.VISIBLE);
					if( trackInfoLineView != null )
						trackInfoLineView.setVisibility(View.VISIBLE);
					if( trackInfoTextView != null ) {
						trackInfoTextView.setText(trackSummary);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if( trackInfoHeaderView != null )
						trackInfoHeaderView.setVisibility(View.GONE);
					if( trackInfoLineView != null )
						trackInfoLineView.setVisibility(View.GONE);
					if( trackInfoTextView != null )
						trackInfoTextView.setVisibility(View.GONE);
				}

				trackInfoHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if( trackInfoHeaderView != null )
						trackInfoHeaderView.setVisibility(View.VISIBLE);
					if( trackInfoLineView != null )
						trackInfoLineView.setVisibility(View.VISIBLE);
					if( trackInfoTextView != null ) {
						trackInfoTextView.setText(trackInfoShoutcast);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if( trackInfoHeaderView != null )
						trackInfoHeaderView.setVisibility(View.GONE);
					if( trackInfoLineView != null )
						trackInfoLineView.setVisibility(View.GONE);
					if( trackInfoTextView != null )
						trackInfoTextView.setVisibility(View.GONE);
				}

				trackInfoHeaderView = trackInfoView.findViewById(R.id.description_heading);
				trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if( trackDescription != null && trackDescription.length() > 0 ) {
					if( trackInfoHeaderView != null )
						trackInfoHeaderView.setVisibility(View.VISIBLE);
					if( trackInfoLineView != null )
						trackInfoLineView.setVisibility(View.VISIBLE);
					if( trackInfoTextView != null ) {
						trackInfoTextView.setText(trackDescription);
						trackInfoTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if( scrollView != null ) {
							// The scroll is posted so it runs after the dialog's layout, when the
							// ScrollView has content to scroll to.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The description is the last section, so returning here skips nothing.
						return;
					}
				} else {
					if( trackInfoHeaderView != null )
						trackInfoHeaderView.setVisibility(View.GONE);
					if( trackInfoLineView != null )
						trackInfoLineView.setVisibility(View.GONE);
					if( trackInfoTextView != null )
						trackInfoTextView.setVisibility(View.GONE);
				}
			}
		} else if( dialogId == 3 ) {
			// Dialog 3 is the progress dialog, and each time it is prepared a new track info load
			// starts for pendingTrackItem. Without a pending item the dialog is closed at once,
			// telling that there is no info.
			final AudioItem selected = pendingTrackItem;
			if( selected != null ) {
				// For a live stream the server's status page is fetched, unless this uri already
				// failed once, in which case the dialog is shown at once with the title only.
				if( selected.trackType.isLiveStream() ) {
					if( hasNewHtml(selected.uri) ) {
						pendingTrackItem = selected;

						// Audio550644_StreamStatusCallback hands the status to showTrackInfo, and remembers a
						// stream whose server can't give one so it isn't queried again.
						final AsyncLoader statusLoader = new AsyncLoader(new Audio550644_StreamStatusCallback(this, selected));
						trackInfoLoader = statusLoader;
						statusLoader.execute(new String[]{ selected.uri });
					} else
						showTrackInfo(selected, LoadResult.empty());
				} else {
					pendingTrackItem = selected;
					// The tag readers call back on the main thread; Audio550644_TrackTagsCallback fills artist,
					// album and summary from the tags and shows dialog 2.
					TrackInfoListener trackInfoLoaderCallback = new Audio550644_TrackTagsCallback(this, selected);
					if( selected.isAsset() ) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoLoaderCallback);
						trackInfoLoader = assetTrackInfoTask;
						try {
							String trackUri = selected.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is put before the uri, so folder "audio"
							// and uri "a.mp3" open the asset "audio/a.mp3".
							if( folder != null && !"".equals(folder) )
								trackUri = folder + "/" + trackUri;
							assetTrackInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(trackUri) });
						} catch( IOException e ) {
							// On failure the loader state is cleared and, on the handler thread,
							// the spinner gives way to the info the item itself has.
							e.printStackTrace();

							trackInfoLoader = null;
							pendingTrackItem = null;
							if( handler != null )
								handler.post(new Audio550644_TitleOnlyInfoRunnable(this, selected));
						}
					} else {
						// Items that are neither live streams nor assets have their tags read from
						// the uri by MetadataFetchTask, with the same callback.
						MetadataFetchTask fetchTask = new MetadataFetchTask(trackInfoLoaderCallback);
						trackInfoLoader = fetchTask;
						fetchTask.execute(new String[]{ selected.uri });
					}
				}
			} else if( handler != null )
				// Without an item there is no info to get: the spinner is closed with a message.
				handler.post(new Audio550644_InfoFailureRunnable(this));
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			// Broadcasts are ignored while the service holds another playlist, so another list's
			// playback does not change this screen's controls.
			if(!isPlaylistPlaying())
				return;

			if("com.mivorio.dev842139.app993026.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev842139.app993026.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not an AudioService.State
				// name.
				switch (AudioService.State.valueOf(stateString)) {
				case Preparing: {
					if( audioService != null )
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons( true );
					resetProgressIndicator();
					if( seekBar != null )
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				}
				case Stopped: {
					if( seekBar == null )
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if( seekBar != null )
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons( false );
					resetProgressIndicator();
					// On stop a shown title is cleared, while a no_track title is left.
					if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						setTrackTitle("");
					break;
				}
				case Playing: {
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetProgressIndicator();
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					if(blinkTimer != null) blinkTimer.start();
					break;
				}
				default:
					break;
				}

				// After each state change the list is redrawn so the rows show the new play state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.mivorio.dev842139.app993026.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app993026.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if("com.mivorio.dev842139.app993026.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app993026.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track; a text arriving while the service is
				// stopped clears the title, unless it reads no_track already.
				if(nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if("com.mivorio.dev842139.app993026.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.mivorio.dev842139.app993026.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app993026.extra.ERROR_MESSAGE");
				if(errorMessage != null) setTrackTitle(errorMessage);
			}
        }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev842139.app993026.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if("com.mivorio.dev842139.app993026.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist;
            boolean isCurrentPlaying;

			if("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service is on this screen's playlist is decided before the field is
				// replaced: true when the service has no playlist or the same one, false when
				// unbound or on another list.
				if(audioService == null)
					isCurrentPlaylist = false;
				else if(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) isCurrentPlaylist = false;
				else
					isCurrentPlaylist = true;

				// The modes are read before the loaded list replaces the field, and they override
				// the modes stored in the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Audio550644_PlaylistManager.getCurrent();
				if(tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The order matters: syncPlaylist reconciles with the service, refreshList
					// redraws and may autoplay, the indicators follow, the list is saved again,
					// the service is given the new list when it was on this one, and then the
					// controls are redrawn.
					syncPlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();
					if(isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
						if(blinkTimer != null) blinkTimer.start();
					}
				}

				// Returns early so the loaded branch skips the later checks; no spinner was
				// started for a load.
				return;
            } else if("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist, or one older than the age passed to loadPlaylist, the
				// manager expands the list from the resource arrays.
				expandPlaylist();
			} else if("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that the list is not saved here, as expandPlaylist
				// asked the manager to save it, and the refresh spinner is hidden at the end.
				if(audioService == null) isCurrentPlaying = false;
				else if(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) isCurrentPlaying = false;
				else
					isCurrentPlaying = true;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Audio550644_PlaylistManager.getCurrent();
				if(tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(isCurrentPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshMenu();
			} else if("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws on a status that is not a PlaylistStatus name; only
					// ERROR_EXPANDING is acted on, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING: {
						hideRefreshMenu();
						break;
					}
					default:
						break;
					}
				}
			}
        }
	}

	/**
	 * The playlist is made the manager's current one before the SAVE intent is sent, so the
	 * service saves this playlist to Audio550644_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.action.SAVE", null, Audio550644.this, Audio550644_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", "Audio550644_playlist.json");
        Audio550644_PlaylistManager.setCurrent(playlist);
        startService(intent);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoShownOrShowing;
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio550644_activity_title);

		// The music control bar is inflated from its stub before the buttons below are looked up,
		// which is why their listeners can be set.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id.
			viewStub.setInflatedId(View.NO_ID);
			View stubInflated = viewStub.inflate();
			if(stubInflated == null) viewStub.setVisibility(View.GONE);
		}

		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);

		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) repeatButton.setOnClickListener(this);

		// The layout must have the recycler; without it, setHasFixedSize throws.
		recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if(appNameResId == -1) {
			appNameResId = ActivityHelper.getAppNameResId(this);
		}

		// The keys read here are the ones onSaveInstanceState writes; the stream status text is
		// kept under the key TrackInfoImageUrl.
		if(savedInstanceState != null) {
			trackInfoShownOrShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShownOrShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info load in progress counts as a shown dialog, so the playlist is then
			// loaded with age 0.
			if(pendingTrackItem != null) trackInfoShownOrShowing = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackSummary = savedInstanceState.getString("TrackInfoSummary");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoImageUrl");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			trackInfoShownOrShowing = false;

		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so a rotation does not replay the
		// launch track.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When no load is running the playlist is either loaded through the manager, if
		// expandable, or built from the resource arrays and shown at once. When a load is running,
		// the result arrives later as a broadcast, and only the flags and spinner are set here.
		if(!Audio550644_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio550644_track_types, R.array.Audio550644_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// A full day's age (86400000 ms) is allowed on a plain start; with a track info
				// dialog to restore, age 0 is passed.
				loadPlaylist(!showingTrackInfo && !trackInfoShownOrShowing ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio550644/playlist_5";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadFromResources(this, R.array.Audio550644_track_files, R.array.Audio550644_track_titles, R.array.Audio550644_track_descriptions, R.array.Audio550644_track_types);
				resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio550644_track_types, R.array.Audio550644_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio550644_PlaylistManager.isExpanding(this)) showRefreshMenu();
		}

		// The volume keys control media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		// "window" is the window manager service name; the current rotation is recorded.
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if ( defaultDisplay != null )
			displayRotation = defaultDisplay.getRotation();

		// The theme's colors are applied at once; onToolbarSwatchReady may replace them with the
		// toolbar's later.
		applyThemeColors( -1 );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content ad is loaded again into the same layout as in onCreate.
		AdLoader.load(this, adLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action on, the share item is shown in the action bar with its icon;
		// otherwise it is removed.
		if( showShareAction ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for an expandable playlist, and a spinner asked for
		// earlier is shown on it now.
		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if( progressWhenReady )
				showRefreshMenu();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch( menuItem.getItemId() ) {
			// The go-to-current-track item only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The share text is the service's now-playing text plus the uri when the item shows
			// it, or, when the service is not prepared, describeItem of the playlist's current
			// track; with neither, the app title is used.
			case R.id.share:
				String shareText = "";
				if( audioService != null && audioService.isPrepared() ) {
					String nowPlaying = audioService.getNowPlayingText();

					if( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)) )
						shareText = getString(R.string.listening_to, nowPlaying);

					AudioItem audioItem = audioService.getCurrentItem();
					if( audioItem != null ) {
						if( audioItem.showsUri() ) {
							if( shareText.length() > 0 )
								shareText += " ";
							shareText += audioItem.uri;
						}
					}
				} else {
					if( playlist != null ) {
						int trackIndex = playlist.getCurrentIndex();
						if( trackIndex != -1 ) {
							shareText = describeItem(playlist.getCurrentItem());
						}
					}
				}
				if(shareText.length() == 0) shareText = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, appNameResId));
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sharingIntent);
				handled = true;
				break;
			case R.id.stop:
				Intent stopIntent;
				if( audioService != null ) {
					stopIntent = new Intent(audioService.getStopAction(), null, Audio550644.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// The shuffle items leave handled false, so the item is also passed to super; the
			// repeat items count as handled only when there is a playlist.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_all:
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Checks the submenu items that match the current shuffle and repeat modes each time the menu
	 * is shown, with repeat_mode_off for any mode other than ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if( shuffleItem != null ) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if( subMenu != null ) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if( checkedItem != null )
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if( repeatItem != null ) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if( subMenu != null ) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch( mode ) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if( checkedItem != null )
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from requestSavePermission and set the sound for
		// pendingTrackIndex once granted; a denial sets nothing. The pending request is cleared
		// after any code.
		switch( requestCode ) {
			case 1:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to a stopped screen an expandable playlist is refreshed: an EXPANDED status
		// expands again, a SAVED status reloads the file with a day's age.
		if( playlistExpandable ) {
			AdLoader.refresh();
			PlaylistStatus status = Audio550644_PlaylistManager.getStatus(this);
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if( status == PlaylistStatus.SAVED )
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only when present, so onCreate reads null otherwise.
		if(pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's view only while it is shown; otherwise the
		// last stored value is kept in the field but not written.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoSummary", trackSummary);
		outState.putString("TrackInfoImageUrl", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change retain; onPause resets the flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read from the preferences each time the screen starts.
		playerType = PodcastPreferences.getPlayerType( this );

		// bindRequested blocks a second bind while one is still pending.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;

			// The START action with player type 0 is used for binding, and BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev842139.app993026.audio.action.START", null, Audio550644.this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start while unbound; onServiceConnected of
		// cacheConnection then syncs the cache.
		if(!cacheBound)
			bindService(new Intent(Audio550644.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered once per start, as onStop unregisters it and
		// sets it to null.
		if(audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev842139.app993026.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev842139.app993026.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev842139.app993026.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev842139.app993026.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev842139.app993026.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if(setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev842139.app993026.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev842139.app993026.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if(playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		if(audioCacheServiceReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev842139.app993026.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
		}

		// The controls are drawn now, and again when the service connects.
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is saving already.
		if(playlistExpandable && !Audio550644_PlaylistManager.isSaving(this)) savePlaylist();

		if( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending also counts, so unbindService is called for any bind made since the
		// last stop.
		if( serviceBound || bindRequested ) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if( cacheBound ) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if( audioServiceReceiver != null ) {
			// Unregister the broadcast receiver
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if(audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The title view and seek bar are dropped, which also stops progressRunnable at its next
		// tick, and the spinner is hidden.
		titleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	public void onDestroy() {
		// A track info load still running is cancelled, so its callback does not reach this
		// destroyed screen.
		if(trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	protected void onToolbarSwatchReady() {
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// audio_main holds the music control stub, the recycler and the ad layout that onCreate
		// looks up.
		setContentView(R.layout.audio_main);
	}

}
