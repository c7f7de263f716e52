/*
 * Shows one playlist as a track list with a player bar, and steers a bound playback service and a
 * bound download-cache service. The playlist is either built in onCreate from resource arrays or
 * requested from Audio550693_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. adoptPlaylist and onServiceConnected then reconcile the activity's copy
 * with the one the service holds. onStart binds both services and registers the receivers, and
 * onStop releases them. Per-track context menu entries set a track as a system sound through a
 * two-stage permission flow, share it, open a track info dialog filled by background loaders, or
 * drive downloads.
 */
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
 * Implements the player bar click listener and the adapter's track click and context-menu
 * callbacks, so the adapter built in refreshPlaylistView reports back to this activity.
 */
public class Audio550693 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

	/**
	 * Playback service taken from the binder in onServiceConnected. It is null before the first
	 * connection and after onDestroy, so callers test it before use.
	 */
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * serviceBindRequested is set when bindService is called, and serviceBound when the connection
	 * arrives. onStop unbinds when either is true, so a bind still in flight is released too.
	 * onStart skips binding while either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set by cacheServiceConnection. Unlike the playback service there is no separate requested
	 * flag, so onStart binds whenever this is false.
	 */
	private boolean cacheServiceBound;
	/**
	 * Visibility that the next blink tick applies to the current-time text. The titleBlinker
	 * runnable flips it on every tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private Playlist playlist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none. onServiceConnected or refreshPlaylistView, whichever finds both a playlist
	 * and a service, consumes it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshMenuItem;

	private int toolbarSwatchColor;
	/**
	 * -1 marks the app-name resource as not yet resolved. The value feeds the share fallback text
	 * that names the app.
	 */
	int appNameResId = -1;

	private boolean autoPlayFirst;
	private boolean playlistExpandable;

	/**
	 * Whether the refresh item stays in the options menu; it is true for expandable playlists. It
	 * is saved across recreation together with progressWhenReady and playlistExpandable.
	 */
	private boolean refreshActionNeeded;

	private boolean wasRetained;
	/**
	 * Last text given to setTrackTitleText. It survives recreation through the bundle, and the
	 * receivers compare it with the no_track string to decide whether a real title is on screen.
	 */
	private String statusText;
	/**
	 * Set when showRefreshAction runs before the refresh menu item exists. onCreateOptionsMenu
	 * then shows the spinner once the item is inflated.
	 */
	private boolean progressWhenReady;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track info dialog state. onPrepareDialog puts the strings on screen. Together with
	 * trackInfoScrollY and showingTrackInfo they are written to the bundle, so the dialog comes
	 * back with the same content after recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Background loader for the item in trackInfoItem. It is cancelled when the progress dialog is
	 * cancelled or in onDestroy, and showTrackInfo clears it once a result arrives.
	 */
	LoadTask trackInfoTask;
	/**
	 * Uri that isNewHtml compares against. When a live stream's uri equals it, onPrepareDialog
	 * shows the info dialog with an empty result instead of starting a fetch.
	 */
	volatile String lastBadHtml;

	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
	private static boolean defaultEnabled = true;

	/**
	 * Re-read from PodcastPreferences in onStart each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a quick run of mode changes replaces the message on
	 * screen instead of queueing one toast per tap.
	 */
	private Toast toast = null;

	/**
	 * Builds "audio_event" by lower-casing the prefix and appending the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio550693_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Together with pendingTrackIndex, records which sound type and which track are waiting while
	 * the user passes through the write-settings screen or the storage permission prompt. -1 means
	 * nothing is pending.
	 */
	private int pendingPermissionRequestCode = -1;
	/**
	 * Each code names a sound type and also serves as the runtime-permission request code. This
	 * lets onRequestPermissionsResult and setAudioWithPermission map it back to a RingtoneManager
	 * type.
	 */
	static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
	static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Track index waiting for a permission result, or -1 when none.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Gates for the context-menu entries and the share toolbar action. They are true here, and
	 * they are checked both when a menu is built and when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Starting colour for the player bar icons. onCreate ends with applyToolbarTheme, which
	 * replaces the primary colour from the toolbar theme when one resolves and then derives the
	 * secondary colour.
	 */
	private int primaryIconColor = -536870913;
	private int secondaryIconColor = -536870913;
	/**
	 * Managed-dialog ids for showDialog. One shows the loaded track info, and the other shows
	 * progress while the info loads.
	 */
	private static final int DIALOG_SHOW_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch colour of -1 means none was found, so the controls bar keeps its background. The
	 * text colour goes to applyToolbarTheme, where -1 again means the colour is derived from the
	 * toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio550693_activity_title);

		// The player bar lives in a ViewStub. Its buttons are looked up only after inflate,
		// because the views of a stub's layout are not in the hierarchy before that.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id its own layout gives it, instead of
			// replacing that id.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The fields are still null at this point, so both lookups run here.
		// updatePlayPauseButtons uses the same lazy lookup later.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
		// re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = ActivityHelper.getAppNameResId(this);
		}

		// wasShowingTrackInfo becomes true when the info dialog was open or info was still being
		// fetched. In that case the playlist is loaded with a maximum age of 0 instead of
		// 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key read here is written under the same literal in onSaveInstanceState.
			// Changing one side alone loses that value on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on a fresh start. After recreation autoPlayTrack stays -1, so a rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is not busy, an expandable playlist is requested asynchronously and the
		// answer arrives in PlaylistManagerReceiver. Otherwise the playlist is built synchronously
		// from the resource arrays and shown at once. When the manager is already busy, no second
		// request is sent.
		if (!Audio550693_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio550693_track_types, R.array.Audio550693_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				loadPlaylist(wasShowingTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Uses the same name, update mode, modes and owner as the builder in
				// expandPlaylist, so both paths produce playlists with matching settings.
				builder.name = "Audio550693/playlist_3";
				builder.loadFromResources(this, R.array.Audio550693_track_files, R.array.Audio550693_track_titles, R.array.Audio550693_track_descriptions, R.array.Audio550693_track_types);
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				// The modes come from preferences first; see getShuffleMode and getRepeatMode.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is worked out here because
			// there is no saved value. After recreation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio550693_track_types, R.array.Audio550693_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			// Shows the spinner on the refresh item, or marks it for onCreateOptionsMenu when the
			// menu is not built yet.
			if (Audio550693_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the volume keys adjust the music stream while this activity is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, container);

		// Records the current screen rotation in displayRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is on, the share item is pinned to the toolbar with its icon. Otherwise it
		// is removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. Holding a reference lets
		// showRefreshAction swap in the spinner. When the item is removed the reference is nulled,
		// and showRefreshAction then only records progressWhenReady.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item that matches the current mode each time the menu opens. SEQUENTIAL
		// selects "off", and every other shuffle mode selects "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Maps each repeat mode to its submenu item; OFF is also the starting id.
				Playlist.RepeatMode selectedMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (selectedMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases leave handled false, so those selections also reach the superclass.
		// The repeat cases count as handled only when a playlist exists.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding. restoreListPosition, called from
				// refreshPlaylistView when the expanded list arrives, then returns to the same
				// row.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				// Stop is sent to the service as a start intent carrying its stop action, not as a
				// direct call.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// Shows the no-current-track message on every selection.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Builds the share text. With a prepared service it starts from the now-playing
				// text unless that text is empty or equals no_track, and then appends the item's
				// uri when the item shows it. For example, text "Song" and a shown uri give
				// listening_to("Song"), a space, then the uri. Without a prepared service, the
				// playlist's current item is described instead. An empty result falls back to
				// naming the app.
				String shareText = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null) {
						if ((nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, nowPlayingText);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.showsUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = describeNowPlaying(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Managed dialogs are created once per id and then reused. onPrepareDialog fills them in
		// on every showDialog.
		Dialog dialog;
		switch (id) {
			case DIALOG_SHOW_INFO:
				// Kept in trackInfoView so onPrepareDialog can fill the fields and
				// onSaveInstanceState can read the scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel stops the saved state from
								// reopening the dialog after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the loader and forgets the item.
						// removeDialog discards the cached dialog, so the next request builds a
						// fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_SHOW_INFO: {
				// Each section (heading, divider line and text) is shown only when its string is
				// non-empty. For example, an item with only a description shows just the title and
				// the description. The title falls back to track_has_no_title.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
							textView.setText(titleText);
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so that scrolling runs after onPrepareDialog returns
									// and the new text is in place. trackInfoScrollY restores the
									// offset saved in onSaveInstanceState.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				}
				break;
			case DIALOG_GETTING_INFO: {
				// Runs each time the progress dialog is shown, including when managed dialogs are
				// restored, so a fetch cut off by recreation restarts from the saved
				// trackInfoItem. Live streams fetch station info unless their uri equals
				// lastBadHtml. Other items read file metadata, either from an asset descriptor or
				// from the uri.
				if (trackInfoItem != null) {
					AudioItem item = trackInfoItem;
					if (trackInfoItem.trackType.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							StreamInfoCallback callback = new StreamInfoCallback(this, item);
							AsyncLoader loader = new AsyncLoader(callback);
							trackInfoTask = loader;
							loader.execute(new String[]{item.uri});
						} else {
							// An empty result makes applyTrackInfo fill in only the title and the
							// description.
							showTrackInfo(item, LoadResult.empty());
						}
					} else {
						trackInfoItem = item;
						FileInfoCallback callback = new FileInfoCallback(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
							trackInfoTask = task;
							try {
								String fileName = item.uri;
								// Assets sit under the playlist folder when one is set, e.g.
								// folder "music" and uri "a.mp3" open "music/a.mp3". A list
								// still loading after recreation has no folder yet.
								String directory = playlist != null ? playlist.folder : null;
								if ((directory != null) && (!"".equals(directory))) {
									fileName = directory + "/" + fileName;
								}
								// openFd throws IOException for an asset it cannot open, and the
								// catch below then reports the failure through ShowInfoFailure.
								AssetFileDescriptor entry = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[]{entry});
							} catch (IOException e) {
								e.printStackTrace();
								// The task and item are cleared first, so a save in between does
								// not restart the fetch. The failure is posted, so the dialog
								// change happens after onPrepareDialog returns.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new ShowInfoFailure(item));
								}
							}
						} else {
							MetadataFetchTask task = new MetadataFetchTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						// There is nothing to load, so the progress dialog is removed. Posting
						// defers the removal until onPrepareDialog has returned.
						handler.post(new ResetTrackInfo());
					}
				}
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handles the return from the system write-settings screen. If the grant was given, the
		// parked request moves on to the storage permission stage; if not, the pending request is
		// dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequestCode != -1) &&
						(pendingTrackIndex != -1)) {
					setAudioWithPermission(pendingPermissionRequestCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is stored on every pause so restoreListPosition can return to it.
		saveListPosition();
		wasRetained = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		// These keys mirror the reads in onCreate. The scroll offset is taken from the live dialog
		// view only while the dialog is showing.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the instance is being handed over across a configuration change.
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onStart() {

		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 0. The flag check prevents a second bind
		// while one is already made or pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent bindServiceIntent = new Intent("com.mivorio.dev842139.app993026.audio.action.START", null, this, AudioService.class);
			bindServiceIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);
			this.bindService(bindServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field. Every start cycle therefore registers exactly one receiver of each
		// kind.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993026.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev842139.app993026.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev842139.app993026.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev842139.app993026.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev842139.app993026.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993026.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993026.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev842139.app993026.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Refreshes the player bar with the service reference currently held. onServiceConnected
		// refreshes it again once the binding completes.
		updateSeekBarState();
	}

	@Override
	public void onStop() {

		super.onStop();
		// An expandable playlist is saved when the activity stops, unless the manager is already
		// saving or expanding. expandPlaylist asks the manager to save after expanding.
		if (playlistExpandable && !Audio550693_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding when the bind is only requested also releases a connection whose callback has
		// not arrived yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views cached in fields are dropped, so the lazy getters look them up again on the next
		// start.
		trackTitleView = null;
		seekBar = null;
		// Removes the spinner and clears progressWhenReady, because the manager's broadcasts are
		// not received after the receivers above are gone.
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Any saved state is written before onDestroy, so clearing trackInfoItem here does not
		// affect restoration.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, container);
	}

	private void savePlaylist() {
		// Only the file name travels in the intent. The playlist itself is handed over through the
		// manager's static slot, which must be filled before startService.
		Intent saveIntent = new Intent("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.action.SAVE", null, this, Audio550693_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", "Audio550693_playlist.json");
		Audio550693_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the bound service. If the service holds a
	 * different playlist (isSamePlaylist is false), the method returns and the service is left
	 * untouched. If it holds an earlier copy of this one, the current track is carried across so
	 * playback does not jump.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		// Nothing happens unless there is both a service and a new playlist. When the service
		// holds no playlist, the new one is handed over directly.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logPlaylists();
				// isEqualTo is tested against the field, which the receivers have just set to
				// newPlaylist. When the service already holds an equal list, the index search is
				// skipped and only the player state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (servicePlaylist.isSamePlaylist(newPlaylist)) {
						int index = servicePlaylist.getCurrentIndex();
						// The service's index is kept when it still points at the service's
						// current item. Otherwise that item is searched for in the new list, first
						// as an item and then by uri. For example, a current item found at
						// position 4 moves the new list to 4, while an item found nowhere leaves
						// -1, which isValidIndex rejects.
						if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							// Try to preserve the current track index
							AudioItem currentItem = audioService.getCurrentItem();
							index = -1;
							if (currentItem != null) {
								index = newPlaylist.indexOf(currentItem);
								if (index == -1) {
									// Fall back to matching by uri
									index = newPlaylist.indexOf(currentItem.uri);
								}
							}
						}
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					} else {
						return;
					}
				}
				// Copies the service's state, so the new list reports the same player state as the
				// list it replaces.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Resets the service's startPosition to 0, as every other playlist handover in this
			// activity does.
			audioService.startPosition = 0;
		}
	}

	private void loadPlaylist(long expirationMillis) {
		Intent intent = new Intent("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.action.LOAD", null, this, Audio550693_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", "Audio550693_playlist.json");
		// The age limit travels as MAX_AGE_MILLISECS; callers pass either one day (86,400,000 ms)
		// or 0. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
		// makes the receiver expand the playlist from resources.
		intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(intent);
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Writing system settings needs a user grant from API 23 (M) on. Below that level no check
		// exists, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * First stage on Android 6.0 and later, where writing system settings needs a special grant.
	 * It stores the request, asks the user to confirm, and then opens the system screen. The
	 * answer arrives in onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Parked here so that onActivityResult can resume the request once the settings screen
		// returns.
		pendingPermissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the settings page for this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev842139.app993026"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					// The negative button, and any other button, drops the pending request.
					default:
						pendingPermissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One listener serves both buttons and tells them apart by the which argument. Dismissing
		// the dialog with back goes to cancelListener instead.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Second stage of setting a sound: it makes sure WRITE_EXTERNAL_STORAGE is granted, then sets
	 * the sound. requestCode also serves as the runtime-permission request code, so
	 * onRequestPermissionsResult can map it back to a RingtoneManager type. trackIndex is
	 * the track chosen in the context menu. The pending values are cleared
	 * when the sound is set, when the user declines, or when the result arrives.
	 */
	private void setAudioWithPermission(final int requestCode, final int trackIndex) {

		// Stored again because this stage can also be entered directly from onContextItemSelected,
		// without the settings stage.
		pendingPermissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android advises showing a rationale, the app's own dialog comes first and its
			// OK button raises the system prompt. Otherwise the system prompt appears at once.
			// Either way the result arrives in onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio550693.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// When the permission is already granted, the request code selects the sound type; for
			// example, SET_ALARM_PERMISSION_REQUEST_CODE sets TYPE_ALARM for the track. The
			// pending values are then cleared because nothing is waiting any more.
			switch (requestCode) {
				case SET_RINGTONE_PERMISSION_REQUEST_CODE:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_PERMISSION_REQUEST_CODE:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
				// grantResults can be empty when the prompt is interrupted, so the length is
				// checked before the first entry is read.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// The track index was parked in pendingTrackIndex before the system prompt
					// was shown.
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				}
				break;
			case SET_NOTIFICATION_PERMISSION_REQUEST_CODE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				}
				break;
			case SET_ALARM_PERMISSION_REQUEST_CODE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared after every result, granted or not and for any code, so a
		// declined prompt leaves nothing parked.
		pendingPermissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE reports no
		// radio, which hides the ringtone entry and blocks setting a ringtone.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void applyToolbarTheme(int textColor) {
		// -1 means no colour was supplied, so the colour is taken from the toolbar theme when the
		// theme attribute resolves. Otherwise the current primary colour stays.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				primaryIconColor = textColor;
			}
		} else {
			primaryIconColor = textColor;
		}
		// The secondary colour starts as the primary and is refined from the theme. Transport
		// buttons and time texts use the primary colour; the shuffle and repeat indicators use the
		// secondary until the indicator updates recolour them.
		secondaryIconColor = primaryIconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryIconColor);
		}
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryIconColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryIconColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryIconColor);
		}
	}

	private boolean isFileCached(String fileName) {
		// Returns false without a bound cache service or with a null or empty name. Otherwise the
		// answer is whether the cache path for that name exists on disk. CacheSyncTask calls this
		// from its background thread.
		boolean found = !((audioCacheService == null) || (fileName == null) || (fileName.length() <= 0));
		if (found) {
			File f = new File(audioCacheService.getItemPath(fileName));
			found = f.exists();
		}
		return found;
	}

	/**
	 * Updates the seek bar and the time once, then reschedules itself every 1000 ms only while the
	 * service is playing, so it stops by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currPosition = audioService.getCurrentPosition();
					// A position of -1 means no position is known. The bar is given that value,
					// which ProgressBar clamps to 0, and the time shows 0:00.
					if (currPosition == -1) {
						seekBar.setProgress(currPosition);
						setCurrentTimeText("0:00");
					} else {
						seekBar.setProgress(currPosition);
						setCurrentTimeText(TimeFormatter.format(currPosition));
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service instance through serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBarState();
			if (audioService != null) {
				// A paused service that holds this playlist starts the time-text blinking, just as
				// the Paused state broadcast does.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.State.Paused) {
						startTitleBlink();
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a non-empty copy of the same playlist wins, and both sides
				// then share that one object. A service with no playlist, or an empty one,
				// receives ours. A different non-empty playlist is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same playlist, so adopt the service's copy
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service doesn't have a playlist to play, so let's play whatever we have
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// The autoplay request is consumed here when the service connects after the
				// playlist is ready; refreshPlaylistView handles the opposite order. The request
				// is reset to -1 afterwards in either case.
				if (autoPlayTrack >= 0) {
					// As in refreshPlaylistView, a track already playing is not interrupted.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Brings the shuffle and repeat indicators in line with the current modes after the
			// playlist reconciliation.
			applyPlaybackModes();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private void applyPlaybackModes() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Selects the shared cache file and merges this screen's own cache file into it. It
			// then starts CacheSyncTask to reconcile cache entries with the playlist; onStop
			// cancels that task.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio550693_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio550693.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	@Override
	public void onClick(View view) {

		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						// The service is given our playlist before the play intent, so the index
						// in the intent refers to this list. Without a playlist the index sent is
						// 0.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.mivorio.dev842139.app993026.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						// Player type 0, the same value sent when binding in onStart.
						playIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.next:
					// When the service holds this playlist, the command goes to the service.
					// Otherwise only the local cursor moves, and the list redraws so the
					// highlighted row follows.
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat: {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a tap
					// while one track repeats switches to repeating all tracks.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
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
					break;
			}
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the track position and its group id is the action, which
		// onContextItemSelected decodes. Positions outside the playlist get no entries.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			// Menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio in addition to its gate.
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Groups 11 to 19 (15 plays as 14 does): the download items, for tracks that can be
			// downloaded.
			if ((item != null) && item.isRemote() && !item.trackType.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items without a track position (id -1) belong to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The info request only records the item and shows the progress dialog; onPrepareDialog
		// then starts the loader.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					// When the settings grant is already held, the flow goes straight to the
					// storage permission stage. Otherwise the user goes through the write-settings
					// screen first, and onActivityResult resumes the flow.
					if (canWriteSettings()) {
						// itemId, the track position, travels in the trackIndex argument. The
						// request code decides the RingtoneManager type.
						setAudioWithPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, itemId);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(SET_ALARM_PERMISSION_REQUEST_CODE, itemId);
					} else {
						requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Shares the chosen track rather than the one playing, using
							// describeNowPlaying.
							String shareText = describeNowPlaying(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11: {
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						// Two request codes from IdGenerator keep the play and load PendingIntents
						// apart, because PendingIntents with the same request code and equal
						// intents are merged into one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// This play intent is wrapped in a PendingIntent and handed to the cache
						// service as its autoplay intent. It names the track, the playlist id, the
						// manager prefix and the title. It also carries a second PendingIntent
						// that loads the saved playlist file.
						Intent playIntent = new Intent("com.mivorio.dev842139.app993026.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev842139.app993026.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYLIST_MANAGER_PREFIX", Audio550693_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev842139.app993026.extra.TITLE", title);
						}
						Intent loadIntent = Audio550693_PlaylistManager.createLoadIntent(this, "Audio550693_playlist.json");
						playIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (autoplayIntent != null) {
							// A bound cache service takes the request directly. Otherwise the same
							// request goes out as a DOWNLOAD start intent with the autoplay flag
							// and intent.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev842139.app993026.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				}
				break;
			case 12: {
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						// Uses the same split between bound service and start intent as above,
						// this time with autoplay off.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev842139.app993026.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				}
				break;
			case 13: {
				// Cancelling needs the bound cache service; when none is bound, the entry does
				// nothing.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				}
				break;
			case 14:
			// Group 15 plays the track just as group 14 does.
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds. For any other row they do nothing.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					// For the current track, the service seeks to 0 and the stored position is
					// reset. For any other track, only the position stored in the cache service is
					// reset. The list redraws when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: {
				// Delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev842139.app993026.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private void showToast(String message) {

		// Null or empty messages are ignored.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Each tick flips the current-time text between visible and invisible, which marks a paused
	 * track. stopBlinking ends the blinking and leaves the text visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		// OFF shows the plain repeat icon, ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain
		// icon. The filter after the switch sets the final colour, which is the secondary colour
		// only for OFF.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int targetIconColor = primaryIconColor;
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					targetIconColor = secondaryIconColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(primaryColor);
					break;
				default:
					targetIconColor = secondaryIconColor;
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(targetIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(targetIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		// Applied to the service, the playlist, the indicator and the preferences, so the next
		// getRepeatMode returns this mode. commit writes synchronously.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFERENCES_KEY, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private static final String REPEAT_MODE_PREFERENCES_KEY = "REPEAT_MODE";

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE keeps the current icon in the primary colour. SEQUENTIAL resets the icon and
			// dims it to the secondary colour.
			int targetIconColor = primaryIconColor;
			switch (mode) {
				case SHUFFLE:
					targetIconColor = primaryIconColor;
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					targetIconColor = secondaryIconColor;
					break;
				default:
					targetIconColor = secondaryIconColor;
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(targetIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(targetIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private static final String SHUFFLE_MODE_PREFERENCES_KEY = "PLAYLIST_MODE";

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The local list is reshuffled when switching to SHUFFLE. The service's list is reshuffled
		// only when its order differs from ours. When both fields hold the same object, as after
		// onServiceConnected adopts the service's copy, hasSameOrder keeps that object from being
		// shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREFERENCES_KEY, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference comes first. The playlist, then the service, then SEQUENTIAL are
		// used only when loadShuffleMode gives null. That happens only when getAudioPreferences
		// returns null, because the read supplies a default.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private SharedPreferences getAudioPreferences() {
		// A private preferences file shared by the shuffle and repeat settings.
		return getSharedPreferences("com.mivorio.dev842139.app993026.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		// Falls back to SEQUENTIAL when nothing is stored.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREFERENCES_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		// Falls back to OFF when nothing is stored.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCES_KEY, Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private void expandPlaylist() {
		// Builds an empty playlist with the same settings as onCreate and puts it in the manager's
		// static slot. It then sends the four resource array ids and the file name, and
		// SAVE_AFTER_EXPANDING asks the manager to save afterwards. The answer arrives as
		// PLAYLIST_EXPANDED or ERROR.
		Intent playlistIntent = new Intent("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550693_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio550693/playlist_3";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio550693_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550693_track_files);
		playlistIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550693_track_titles);
		playlistIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550693_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550693_track_types);
		playlistIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", "Audio550693_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		Audio550693.this.startService(playlistIntent);
		// The spinner shows while expansion runs. PlaylistManagerReceiver hides it on
		// PLAYLIST_EXPANDED or on ERROR_EXPANDING.
		showRefreshAction();
	}

	private void showRefreshAction() {
		// Without the menu item the request is only remembered, and onCreateOptionsMenu applies it
		// later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Registered in onStart for the cache service's status, download, delete and error broadcasts;
	 * it takes no action on them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback of another playlist does not change this player bar.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev842139.app993026.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev842139.app993026.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);
				// The STATE extra must carry the name of an AudioService.State constant; valueOf
				// throws for any other value, including null.
				AudioService.State state = AudioService.State.valueOf(stateStr);
				switch (state) {
					case Stopped:
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it already shows the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// updateSeekBarState reads the duration and schedules progressUpdater now
						// that playback runs.
						updateSeekBarState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
				}
				// The list redraws on every state change so that the row indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev842139.app993026.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev842139.app993026.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev842139.app993026.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev842139.app993026.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track text. A real title is blanked while the
				// service is stopped and a title other than no_track is on screen.
				if ((title != null) && (title.length() != 0)) {
					if ((audioService != null)) {
						if ((audioService.getState() == AudioService.State.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitleText(title);
			} else if ("com.mivorio.dev842139.app993026.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev842139.app993026.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app993026.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	private void setTrackTitleText(String title) {

		// Recorded even when the view is missing, so the text is saved in the bundle and reapplied
		// in onCreate.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void resetProgressDisplay() {

		// Used when playback stops. It looks the seek bar up again when onStop has cleared the
		// field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopBlinking() {
		// Forces the text visible, so stopping mid-blink never leaves it hidden. When no time view
		// has been looked up yet, nothing is stopped.
		if ((titleBlinker != null) && (currentTimeView != null)) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, the manager's last status decides. EXPANDED expands again from
		// resources, and SAVED reloads the saved file with a one-day maximum age.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio550693_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// The pause button shows only while this playlist is playing; in every other case the play
		// button shows.
		boolean switchButtons = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (switchButtons) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (switchButtons) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds this playlist, whether it is playing, paused or stopped.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updateSeekBarState() {

		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// While the service holds this playlist the bar is live. If the track is prepared, the
			// max becomes the service's duration, the position and times are filled in, and
			// progressUpdater is scheduled while playing. Otherwise the bar is disabled, and
			// everything reads 0:00 and no_track.
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when nothing meaningful is shown
					// yet: no cached view, no text, or the no_track text.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int currPosition = audioService.getCurrentPosition();
					String currentPositionText;
					if (currPosition != -1) {
						seekBar.setProgress(currPosition);
						currentPositionText = TimeFormatter.format(currPosition);
					} else {
						seekBar.setProgress(0);
						currentPositionText = "0:00";
					}
					setCurrentTimeText(currentPositionText);
					int totalPosition = audioService.getDuration();
					String totalPositionText = "0:00";
					if (totalPosition != -1) {
						totalPositionText = TimeFormatter.format(totalPosition);
					}
					setTotalTimeText(totalPositionText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only drags by the user seek. Progress set from code also fires this
						// callback and must not feed back into the service.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old playlist. A service with no playlist counts as equivalent.
				boolean playlistsAreEquivalent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist comes through the manager's static slot, not through the
				// intent. The stored modes override the ones it carries. adoptPlaylist, the list
				// view, the indicators and a save then follow.
				Playlist newPlaylist = Audio550693_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					applyPlaybackModes();
					savePlaylist();
					if (playlistsAreEquivalent) {
						// When the service held the old playlist or none, it receives the new one
						// directly, in addition to adoptPlaylist's handover.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarState();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.State.Paused) {
								startTitleBlink();
							}
						}
					}
				}
			} else if ("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled the same way as PLAYLIST_LOADED, except there is no save, because
				// SAVE_AFTER_EXPANDING already asked the manager for one. The spinner is hidden at
				// the end even when no playlist came back.
				boolean playlistsAreEquivalent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio550693_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					applyPlaybackModes();
					if (playlistsAreEquivalent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				Audio550693.this.hideRefreshAction();
			} else if ("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev842139.app993026.Audio550693.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistManagerStatusStr = intent.getStringExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.STATUS");
				if (playlistManagerStatusStr != null) {
					// STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING has an
					// effect, which is to hide the spinner.
					PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(playlistManagerStatusStr);
					switch (playlistManagerStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	@Override
	public void onTrackClick(int adapterPosition) {

		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (adapterPosition < 0) return;
		playTrack(adapterPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int trackIndex) {

		if (playlist != null) {
			// The cursor moves before the adapter lookup. When the adapter has no item at that
			// index, nothing else happens.
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item == null) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio550693.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev842139.app993026.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Dropped so that setTrackTitleText looks the view up again.
			trackTitleView = null;
			// When the service is not bound yet, the same play intent is used to bind. Otherwise
			// the bar is refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarState();
			}
		}
	}

	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Background pass that reconciles the cache service with the playlist. A pinned entry stays
	 * pinned only while storage is available and its file is on disk. A DOWNLOADED entry becomes
	 * pinned under the same test, else NONE. Returns true when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by cacheServiceConnection before execute. doInBackground reads this activity's
		 * playlist and services off the UI thread.
		 */
		Audio550693 activity;

		@Override
		protected Object doInBackground(Object[] args) {

			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Both probes are taken once per pass, so every item in the loop sees the same
				// storage and network state.
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean online = NetworkUtils.isOnline();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String file = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);

							// Only entries the cache service already knows are reconciled here. An
							// unknown entry is touched only below, and only when it is the current
							// track.
							if (activity.audioCacheService.hasItem(file)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(file);
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isFileCached(cacheItem.uri))) {
										activity.audioCacheService.setItemPinned(file, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && activity.isFileCached(cacheItem.uri)) {
										activity.audioCacheService.setItemPinned(file, true);
									} else {
										activity.audioCacheService.setItemStatus(file, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// QUEUED entries for remote, non-live items are started when
								// isOnline returns true.
								if (online && (status == CacheItem.Status.QUEUED)) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
									// When the service holds another playlist, every PLAYING or
									// STREAMING entry is set to STOPPED. For example, an entry
									// left PLAYING for track 2 while the service is on track 5 is
									// stopped here, and track 5 is then given its status below.
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setItemStatus(file, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status mirrors the service: STREAMING or PLAYING
							// while playing, and PAUSED while paused. A stopped service leaves the
							// status untouched.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.Status status = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.Status.STREAMING;
									} else {
										status = CacheItem.Status.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									status = CacheItem.Status.PAUSED;
								}
								if (status != null) {
									activity.audioCacheService.setItemStatus(file, status);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the pinning rules run.
					int playlistSize = activity.playlist.size();
					for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String file = item.uri;
							if (activity.audioCacheService.hasItem(file)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(file);
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isFileCached(cacheItem.uri))) {
										activity.audioCacheService.setItemPinned(file, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && activity.isFileCached(cacheItem.uri)) {
										activity.audioCacheService.setItemPinned(file, true);
									} else {
										activity.audioCacheService.setItemStatus(file, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The redraw runs on the UI thread and is skipped once the task has been cancelled.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private String describeNowPlaying(AudioItem audioItem) {

		// For example, title "T", album "A", year "Y" and no artist give "T (A, Y)", plus a space
		// and the uri when the item shows it. With no title, the uri alone is used. The text is
		// then wrapped in the listening_to string.
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String extraInfo = title + " (";
					if (hasAlbum) {
						extraInfo += album;
						if (hasArtist) {
							extraInfo += ", " + artist;
						}
						if (hasYear) {
							extraInfo += ", " + year;
						}
					} else if (hasArtist) {
						extraInfo += artist;
						if (hasYear) {
							extraInfo += ", " + year;
						}
					} else if (hasYear) {
						extraInfo += year;
					}
					extraInfo += ")";
					title = extraInfo;
				}
				if (audioItem.showsUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				nowPlayingText = title;
			} else {
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		// The adapter is created once and afterwards only given the new playlist, so the
		// RecyclerView keeps the same adapter across reloads.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550693));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Uses the same autoplay rule as onServiceConnected. A stopped service, or one paused on
		// another playlist, starts the track; a service that is already playing is not
		// interrupted. The request is consumed either way.
		if ((playlist != null) && (audioService != null)) {
			boolean isSamePlaylist = false;
			if (autoPlayTrack >= 0) {
				isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	private int displayRotation = -1;
	private AudioCacheApi cacheRequest;

	private void restoreListPosition() {
		// getPreferences is this activity's own preferences file; a missing value scrolls to row
		// 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and it is stored as 0. The playlist's player state
			// and current index go into the same file.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Posted from onPrepareDialog when no item is left to load, and it closes the progress dialog.
	 */
	private class ResetTrackInfo implements Runnable {

		ResetTrackInfo() {
		}

		@Override
		public void run() {
			removeDialog(DIALOG_GETTING_INFO);
		}
	}

	private class ShowInfoFailure implements Runnable {

		AudioItem item;

		ShowInfoFailure(AudioItem item) {
			this.item = item;
		}

		@Override
		public void run() {
			// Removes the progress dialog and shows the info with a null result, which
			// applyTrackInfo treats like an empty one.
			removeDialog(DIALOG_GETTING_INFO);
			showTrackInfo(item, null);
		}
	}

	/**
	 * Called by the loader callbacks and by onPrepareDialog's empty-result path, possibly from a
	 * background thread.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		// The dialog is shown on the UI thread
		trackInfoTask = null;
		// Cleared at once, before the posted show, so a save that happens in between does not
		// restart the fetch.
		trackInfoItem = null;
		if (handler != null) {
			// The handler was created on the UI thread along with the activity, so the dialog
			// changes run there whichever thread delivered the result.
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_GETTING_INFO);

					applyTrackInfo(item, result);

					// A freshly shown dialog starts at the top; only a restored dialog uses a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the trackInfo fields that onPrepareDialog puts on screen.
	 */
	private void applyTrackInfo(AudioItem item, LoadResult result) {

		String lineSeparator = System.getProperty("line.separator");
		// For example, item title "Radio" and song title "Tune" give "Radio", a blank line, then
		// "Tune". A non-zero status reads as online. Artist, album and year are set empty, so
		// onPrepareDialog hides their sections.
		if ((result != null) && (result != LoadResult.empty())) {
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = "" +
					getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineSeparator +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
					lineSeparator +
					getString(R.string.metadata_peak_listeners, result.peakListeners) +
					lineSeparator +
					getString(R.string.metadata_max_listeners, result.maxListeners) +
					lineSeparator +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private static final class FileInfoCallback implements LoadCallback {

		Audio550693 activity;
		AudioItem item;

		FileInfoCallback(Audio550693 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onResult(LoadResult data) {
			// Hands the loader's result to showTrackInfo for the item this callback was created
			// with.
			activity.showTrackInfo(item, data);
		}
	}

	private static final class StreamInfoCallback implements LoadCallback {

		Audio550693 activity;
		AudioItem item;

		private StreamInfoCallback(Audio550693 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onResult(LoadResult result) {
			activity.showTrackInfo(item, result);
		}
	}

	private boolean isNewHtml(String uri) {
		// Returns false for a null uri and for the uri recorded in lastBadHtml.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		// Checks run in this order: mounted external storage, a playlist, a valid index, not a
		// live stream, and a phone radio when a ringtone is wanted. The first failing check shows
		// its toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
		// type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev842139.app993026.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev842139.app993026.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev842139.app993026.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				// Callers pass only the three RingtoneManager types handled above; any other type
				// throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	private static boolean isExternalStorageMounted() {
		// MEDIA_MOUNTED means the external storage is present with read and write access.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev842139.app993026.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev842139.app993026.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	static final int WRITE_SETTINGS_REQUEST_CODE = 50;

}
