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

public class Audio550684 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    private static boolean ready = true;
    /**
     * Shared by every instance of this screen; in this class it is read only by isParentReachable,
     * which asks it whether the "material" parent can be reached.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * Request code for the system write-settings screen; onActivityResult matches it. It differs
     * from the storage-permission codes 1 to 3, so the two kinds of result cannot be confused.
     */
    private final static int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Shows the playlist through a TrackListAdapter; created in onCreate and needed by most list
     * updates, which assume it is non-null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when both
     * hold the same playlist (see playerConnection), or by the manager's current playlist when a
     * load or expand broadcast arrives.
     */
    private Playlist playlist;
    private AudioCacheApi serviceHolder;
    /**
     * Background loader of the track info now running, or null. It is cancelled by the progress
     * dialog's cancel listener and by onDestroy, and cleared by each loader callback.
     */
    private LoadTask trackInfoTask;
    /**
     * Set when showRefreshAction runs before the options menu has a refresh item;
     * onCreateOptionsMenu then shows the spinner. It is saved so it survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when
     * this is set.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Item whose details are being fetched for dialog 3. onPrepareDialog(3) reads it to start the
     * loader, and it is saved as a Parcelable, so a recreation during a fetch starts the fetch
     * again.
     */
    private AudioItem gettingTrackInfo;
    /**
     * Permission request (1 ringtone, 2 notification, 3 alarm) and playlist index kept across the
     * rationale dialog, the system permission prompt and the write-settings screen; -1 means
     * nothing is pending, and both are reset after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Last text passed to setTrackTitle, even when no title view was found. Several paths compare
     * it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once, either
     * by refreshList or by playerConnection, whichever finds both a playlist and a bound service
     * first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private int displayRotation = -1;

    private boolean retainingInstance;
    /**
     * Toggled on each blink tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Whether the playlist comes from the PlaylistManager rather than directly from resources; it
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * loader callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Flags that gate the ringtone, notification, alarm and share entries in the menus; each
     * starts as true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;


    /**
     * Connection to the playback service. On connect it reconciles this screen's playlist with the
     * service's, refreshes the controls and uses up any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceReference; the code after this guards
            // against it being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When the service is paused on this playlist, the time label starts blinking, as the
            // Paused state broadcast does.
            if (audioService != null && isServicePlayingCurrent() && audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Hands the playlist to an idle service, or adopts the service's instance when both
            // describe the same playlist, so the current index and player state are shared and the
            // adapter shows that instance. If the service holds a different playlist, it is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(p)) {
                        // From here on this field and the service share one Playlist object, which
                        // setShuffleMode relies on to avoid shuffling it twice.
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // Auto-play is used up whether or not a track starts, so reconnecting later does
                // not restart it.
                if (autoPlayTrack >= 0) {
                    // As in refreshList, a track already playing is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Plays the first row through playTrack; autoPlayFirst is cleared right after,
                    // so this runs at most once per request.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are redrawn after binding because the effective modes can fall back to
            // the service's values.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and the null checks
            // elsewhere do not catch a disconnected service.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache file, merges this screen's
     * own cache file into it and only then starts CacheSyncTask, so the sync reads the merged
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio550684_cache.dat");
            // A new task per connection; onStop cancels it and drops the reference, because an
            // AsyncTask can execute only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio550684.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheService itself is not cleared here, so code that tests it for null can still
            // reach the disconnected instance.
            serviceHolder = null;
        }
    };

    /**
     * String resource for the app name, resolved once in onCreate; share messages fall back to it
     * when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Each tick flips the current-time label between visible and invisible. stopTrackTitleBlink
     * stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the player's position, then reschedules itself one
     * second later while the service reports playing. Once playback stops it is not rescheduled
     * until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getCurrentPosition();
                    // A position of -1 means the player has none; the bar gets -1, which
                    // ProgressBar clamps to its minimum, and the label shows "0:00".
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.format(p));
                    }
                    else {
                        seekBar.setProgress(p);
                        setCurrentTime("0:00");
                    }
                    // Call this again in a second for the next update.
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the update runs on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        String thisClass = "Audio";
        return thisClass.toLowerCase() + "_event";
    }

    /**
     * Builds the text for sharing one item. The title comes first, then artist, album and year
     * inside parentheses, joined by ", " and skipping empty parts. For example, title "Song",
     * artist "Band", no album and year "1999" give "Song (Band, 1999)". Without a title the item's
     * uri is used instead. The result is always passed through the listening_to format, even when
     * the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, so a title with no other details has no trailing "()".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                // Append the item's address when the item asks for it
                if (item.showsUri()) {
                    // A separating space is added only when there is text before the uri.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title, the uri alone is the text and showsUri is not consulted, so the
                // uri never appears twice.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound: the request is remembered in the pending fields, then
     * WRITE_EXTERNAL_STORAGE is checked. If it is granted, setRingtoneFromItem runs at once;
     * otherwise a rationale dialog or the system prompt follows, and onRequestPermissionsResult
     * finishes the work under the same request code.
     */
    private void requestPermissionAndSet(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We need to request permission
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The rationale dialog is shown only when the platform says the user has already
            // refused once; OK asks again and cancel or back forgets the request.
            if (showRationale) {
                // Show a dialog explaining why we need the permission
                String readRationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field rather than the parameter; both hold the
                                // same value, because the field was set at the top of this method.
                                ActivityCompat.requestPermissions(Audio550684.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(readRationale, listener, cancelListener);
            } else {
                // The result arrives in onRequestPermissionsResult, which reads pendingItemId, so
                // the pending fields must stay set until then.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 is ringtone, 2 notification and 3
            // alarm. Any other code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared only after the synchronous path; the asynchronous paths clear them in their
            // own result handlers.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing an age limit in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.action.LOAD", null, this, Audio550684_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", "Audio550684_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Contents of the track-info dialog (dialog 2), filled by applyTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate so an open dialog can be rebuilt after
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Compared with an item's uri by hasNewHtml to decide whether a live stream's info is fetched
     * again; saved and restored under the key "LastBad7Html". It is volatile so a write from any
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Fills the track-info fields for dialog 2. The result is compared by reference with
     * LoadResult.empty(). A null or empty result shows only the item title with no stream block.
     * Otherwise a nonempty song title is added under the item title after two line separators. The
     * stream block lists status (online when status is nonzero), current/unique, peak and
     * max listeners, and bitrate, one per line. Artist, album and year are always cleared, so
     * their sections stay hidden.
     */
    private static void applyTrackInfo(Audio550684 caller, AudioItem item, LoadResult result) {
        String newline = System.getProperty("line.separator");

        if (result == null || result == LoadResult.empty()) {
            caller.trackInfoTitle = item.title;
            caller.trackInfoShoutcast = "";
        } else {
            caller.trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + newline + newline + result.getSongTitle() : item.title;
            caller.trackInfoShoutcast =
                    caller.getString((result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline +
                            caller.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                            caller.getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                            caller.getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                            caller.getString(R.string.metadata_bitrate, result.bitrate);
        }
        caller.trackInfoArtist = "";
        caller.trackInfoAlbum = "";
        caller.trackInfoYear = "";
        // The description always comes from the item, so dialog 2 shows it even when the stream
        // lookup returned nothing.
        caller.trackInfoDescription = item.description;
    }

    /**
     * Posted to the handler when no details could be found: closes progress dialog 3 and shows a
     * "not available" toast.
     */
    private static class TrackInfoUnavailableRunnable implements Runnable {
        Audio550684 caller;
        AudioItem item;

        public TrackInfoUnavailableRunnable(Audio550684 caller, AudioItem item) {
            this.caller = caller;
            this.item = item;
        }

        @Override
        public void run() {
            // removeDialog also discards the cached dialog instance, so the next showDialog(3)
            // builds it again and onPrepareDialog starts a new fetch.
            caller.removeDialog(3);
            String message = caller.getString(R.string.track_info_not_available);
            caller.showToast(message);
        }
    }

    /**
     * Posted to the handler when fetching failed or there was no item to fetch for: closes dialog
     * 3 and shows an error toast.
     */
    private static class TrackInfoErrorRunnable implements Runnable {
        Audio550684 caller;

        public TrackInfoErrorRunnable(Audio550684 caller) {
            this.caller = caller;
        }

        @Override
        public void run() {
            caller.removeDialog(3);
            String message = caller.getString(R.string.error_unable_to_get_track_info);
            caller.showToast(message);
        }
    }

    /**
     * Receives results for items that are not live streams, from AssetTrackInfoTask for assets and
     * MetadataFetchTask otherwise. It stores the details and either reports that none exist or
     * swaps the progress dialog for dialog 2.
     */
    private static class TrackInfoCallback implements LoadCallback {
        Audio550684 caller;
        AudioItem item;

        public TrackInfoCallback(Audio550684 caller, AudioItem item) {
            this.caller = caller;
            this.item = item;
        }

        @Override
        public void onResult(LoadResult result) {
            // The fields are filled before the fetch state is cleared, so dialog 2 finds them when
            // it is prepared.
            applyTrackInfo(this.caller, this.item, result);
            caller.trackInfoTask = null;
            caller.gettingTrackInfo = null;
            // An empty result shows a toast instead of dialog 2; this differs from
            // StreamInfoCallback, which shows dialog 2 even when empty.
            if (result == null || result == LoadResult.empty()) {
                if (caller.handler != null) {
                    caller.handler.post(new TrackInfoUnavailableRunnable(caller, item));
                }
            } else {
                // New details open at the top; onPrepareDialog scrolls to this value after layout.
                caller.trackInfoScrollY = 0;
                caller.showingTrackInfo = true;
                // Unlike the empty case, this branch closes dialog 3 and opens dialog 2 directly
                // rather than posting through the handler.
                caller.removeDialog(3);
                caller.showDialog(2);
            }
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            caller.trackInfoTask = null;
            caller.gettingTrackInfo = null;
            if (caller.handler != null) {
                caller.handler.post(new TrackInfoErrorRunnable(caller));
            }
        }

        /**
         * No work is needed, because the progress dialog's cancel listener already clears
         * trackInfoTask and gettingTrackInfo.
         */
        @Override
        public void onCancelled() {
        }
    }

    /**
     * Receives stream details for live-stream items from AsyncLoader. Every result, including an
     * empty one, goes through showTrackInfo, so dialog 2 always opens with at least the item
     * title.
     */
    private static class StreamInfoCallback implements LoadCallback {
        Audio550684 caller;
        AudioItem item;

        public StreamInfoCallback(Audio550684 caller, AudioItem item) {
            this.caller = caller;
            this.item = item;
        }

        @Override
        public void onResult(LoadResult result) {
            caller.showTrackInfo(item, result);
        }

        /**
         * A failure clears the fetch state and posts a toast. Dialog 3 is not removed here, unlike
         * in TrackInfoErrorRunnable.
         */
        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            caller.trackInfoTask = null;
            caller.gettingTrackInfo = null;
            if (caller.handler != null) {
                caller.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        caller.showToast(caller.getString(R.string.error_unable_to_get_track_info));
                    }
                });
            }
        }

        @Override
        public void onCancelled() {
        }
    }

    /**
     * Clears the fetch state at once and posts the rest to the handler, so the dialog work runs on
     * the UI thread whichever thread delivered the result. The posted runnable closes dialog 3,
     * fills the fields and opens dialog 2 at the top.
     */
    void showTrackInfo(AudioItem item, LoadResult info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio550684.this.removeDialog(3);
                    applyTrackInfo(Audio550684.this, item, info);
                    Audio550684.this.trackInfoScrollY = 0;
                    Audio550684.this.showingTrackInfo = true;
                    Audio550684.this.showDialog(2);
                    Audio550684.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and the player's state. It returns true when any entry changed so onPostExecute can redraw
     * the list. It reads the owner's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio550684 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // The loop bounds and items are read again from owner.playlist, so this local only
            // decides whether the pass runs.
            Playlist currentPlaylist = owner.playlist;
            boolean result = false;
            if (currentPlaylist != null && owner.cacheService != null) {
                // Storage and network state are read once before the loop, so every item in one
                // pass is judged against the same state.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean allowStartDownloads = NetworkUtils.isOnline();
                boolean playlistIsPlaying;
                AudioItem currentAudioItem;
                // With the player bound, the pass also starts queued downloads and copies the live
                // player state onto the current item; without it, only pinned and downloaded
                // entries are reconciled.
                if (owner.audioService != null) {
                    playlistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // itemIsCurrent matters only when playlistIsPlaying is true, because each test
                    // that uses it also checks playlistIsPlaying.
                    currentAudioItem = playlistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // onStop cancels the task, and this check ends the loop early, between
                        // items.
                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;

                        boolean itemIsCurrent = item.matches(currentAudioItem);

                        // Only items that already have a cache entry are reconciled; items without
                        // one are touched only by the current-item branch further down.
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            // A pinned entry stays pinned only while storage is available and its
                            // file exists; otherwise it is unpinned. A DOWNLOADED entry whose file
                            // exists is pinned, and one whose file is gone is reset to NONE.
                            if (cacheItem.pinned) {
                                boolean keepCacheDownload = storageAvailable && isCachedOnDisk(owner, cacheItem.uri);
                                if (!keepCacheDownload) {
                                    owner.cacheService.setItemPinned(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean keepCacheDownload = storageAvailable && isCachedOnDisk(owner, cacheItem.uri);
                                if (keepCacheDownload) {
                                    owner.cacheService.setItemPinned(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                result = true;
                            }

                            // When online, a QUEUED entry starts downloading if the item is remote
                            // and not a live stream. An entry marked PLAYING or STREAMING is set
                            // to STOPPED unless it is the player's current item on this playlist.
                            CacheItem.Status cacheStatus = cacheItem.status;
                            if (allowStartDownloads && cacheStatus == CacheItem.Status.QUEUED) {
                                if (item.isRemote() && !item.trackType.isLiveStream()) {
                                    owner.cacheService.download(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) && (!playlistIsPlaying || !itemIsCurrent)) {
                                owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }

                        // The player's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped player leaves its status as it is.
                        if (playlistIsPlaying && itemIsCurrent) {
                            if (owner.audioService.isPlaying()) {
                                owner.cacheService.setItemStatus(uri, owner.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                result = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a player, pinned entries whose file exists need no change and skip
                    // to the next item. Every other pinned or downloaded entry changes and sets
                    // result, and entries with any other status are skipped.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean keepCacheDownload = storageAvailable && isCachedOnDisk(owner, cacheItem.uri);
                                if (!keepCacheDownload) {
                                    owner.cacheService.setItemPinned(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean keepCacheDownload = storageAvailable && isCachedOnDisk(owner, cacheItem.uri);
                                if (keepCacheDownload) {
                                    owner.cacheService.setItemPinned(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean entriesChanged) {
            // Runs on the UI thread after the pass. A cancelled task or an unchanged cache leaves
            // the list alone, so nothing is redrawn after onStop.
            if (!isCancelled() && entriesChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only when the cache service, given a non-empty uri, reports a path whose file exists;
     * it is false with no service or with a null or empty uri. CacheSyncTask calls it from its
     * worker thread.
     */
    private static boolean isCachedOnDisk(Audio550684 owner, String uri) {
        boolean result = false;
        AudioCacheService cacheService = owner.cacheService;
        if (cacheService != null && uri != null && uri.length() > 0) {
            String filename = cacheService.getItemPath(uri);
            File file = new File(filename);
            result = file.exists();
        }
        return result;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new. A null uri is never new.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Handles the player's local broadcasts: state changes, seek position, now-playing text and
     * errors. It keeps the controls and list in step with the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingCurrent()) return; // ignore messages when playing another playlist

            if ("com.mivorio.dev842139.app993026.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app993026.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a State constant; Enum.valueOf throws on a null or
                // unknown name.
                switch (AudioService.State.valueOf(state)) {
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTrackTitleBlink();
                        // The title is blanked on stop only when it currently shows something
                        // other than the no_track text. For example, a now-playing title becomes
                        // "", while the no_track text or a null statusText is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    // Paused keeps the play button visible and starts the blinking time label;
                    // Preparing and Playing stop the blinking and show the pause button.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // refreshPlaybackUi reads duration and position again and posts
                    // progressUpdater while playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTrackTitleBlink();
                        break;
                    default:
                        break;
                }
                // After every state change the rows are redrawn so their per-track playing
                // indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app993026.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar and label jump straight to the broadcast position; a missing extra
                    // counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app993026.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev842139.app993026.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app993026.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the player is stopped, real text is
                // blanked unless the title already shows no_track, which matches the Stopped
                // branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev842139.app993026.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app993026.broadcast.ERROR".equals(action)) {
                // Together the two tests amount to "action is ERROR", so TRACK_CHANGED reaches no
                // branch here. A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app993026.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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
     * Handles the PlaylistManager's answers: a loaded playlist is adopted and saved, a missing
     * saved playlist triggers an expand, an expanded playlist is adopted, and an ERROR_EXPANDING
     * status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the same playlist as the old field, so the service can be
                // moved to the new instance below.
                boolean isPlaylistCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The effective modes are read before the field changes and copied onto the loaded
                // playlist, so the user's saved shuffle and repeat choice wins over whatever the
                // file held.
                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();

                // The manager hands its result over through a static current playlist rather than
                // through the broadcast; a null result leaves this screen as it was.
                Playlist p = Audio550684_PlaylistManager.getCurrentPlaylist();

                if (p != null) {

                    playlist = p;

                    // Pick up any settings backup
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // applyPlaylist copies the service's current index and state onto the new
                    // playlist before refreshList shows it, so the highlighted row matches what is
                    // playing.
                    applyPlaylist(Audio550684.this, playlist);

                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // Writes the loaded playlist back with the modes just applied.
                    savePlaylist();

                    // Repoints a service that was on the old instance, so it and this screen share
                    // the loaded one.
                    if (isPlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingCurrent() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is rebuilt from resources by an expand
                // request, whose own broadcast follows.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, except that nothing is saved here, because
                // the expand request asks the manager to save after expanding.
                boolean isPlaylistCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();

                Playlist p = Audio550684_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    // Pick up any settings backup
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    applyPlaylist(Audio550684.this, playlist);

                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (isPlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist was returned.
                hideRefreshAction();
            } else if (!"com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Together the two tests amount to "action is ERROR", so PLAYLIST_SAVED has no
                // effect. The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                String status = intent.getStringExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Carries the service's playback position and state onto a freshly loaded playlist, then hands
     * it to the service. If the service's playlist differs in content from this screen's and is a
     * different playlist from the new one, the method returns without touching the service, so
     * another playlist keeps playing.
     */
    private static void applyPlaylist(Audio550684 caller, Playlist p) {
        // Pick up any runtime or cached settings
        if (caller.audioService != null && p != null) {
            Playlist old = caller.audioService.getPlaylist();
            if (old != null) {
                Playlist.logPlaylists();
                // When the service's playlist equals this screen's, the index search is skipped
                // and only the state is copied.
                if (!old.isEqualTo(caller.playlist)) {
                    if (old.isSamePlaylist(p)) {

                        // The old current index is kept only if the item there is still the
                        // service's current item. Otherwise the service's item is looked up in the
                        // new playlist, first as an item and then by uri, and -1 means it was not
                        // found.
                        int currentTrackIndex = old.getCurrentIndex();
                        if (currentTrackIndex == -1 || !AudioItem.areSame(old.getItem(currentTrackIndex), caller.audioService.getCurrentItem())
                                ) {
                            int oldTrack = -1;

                            AudioItem oldItem = caller.audioService.getCurrentItem();
                            if (oldItem != null) {
                                oldTrack = p.indexOf(oldItem);
                                if (oldTrack == -1) {
                                    oldTrack = p.indexOf(oldItem.uri);
                                }
                            }
                            currentTrackIndex = oldTrack;
                        }

                        // An index of -1, or one past the end of the new playlist, leaves the new
                        // playlist's current index as it was.
                        if (p.isValidIndex(currentTrackIndex)) {
                            p.setCurrentIndex(currentTrackIndex);

                        }
                    } else {
                        return;
                    }
                }
                // The state copied here is what saveListPosition later writes under "playerState".
                p.playerState = caller.audioService.getState();
            }

            caller.audioService.setPlaylist(p);
            caller.audioService.startPosition = 0;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass runs first; the view lookups below need the layout it sets up.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550684_activity_title);

        // The playback controls live in a ViewStub that is inflated here. With the inflated ID set
        // to NO_ID, the inflated root keeps the ID from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons share this activity's onClick, which tells them apart by view ID.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so RecyclerView can skip re-measuring the list when
        // items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ActivityHelper.getAppNameResId(Audio550684.this);
        }


        boolean savedShowingTrackInfo = false;

        // Restores the dialog, title and refresh-spinner state saved in onSaveInstanceState; the
        // keys must match the ones written there.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            AudioItem trackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfo;
            // A fetch in progress counts as showing track info, so the playlist load below uses
            // the 0 age limit for it too.
            savedShowingTrackInfo = savedShowingTrackInfo || trackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once, before any playlist or service is ready.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so rotating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already loading for this screen, no new request is made; only the
        // expandable flags and, when an expand is in progress, the spinner are restored.
        boolean isManagerLoading = Audio550684_PlaylistManager.isLoading(this);
        if (!isManagerLoading) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio550684_track_types, R.array.Audio550684_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                boolean recentTrackInfo = showingTrackInfo || savedShowingTrackInfo;
                // The age limit is 0 when track info was showing or being fetched; otherwise it is
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxMillis = recentTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxMillis);
            } else {
                // Non-expandable playlists are built on the spot from four parallel string arrays
                // of files, titles, descriptions and track types, with the saved modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio550684/playlist_2";
                builder = builder.loadFromResources(this, R.array.Audio550684_track_files, R.array.Audio550684_track_titles, R.array.Audio550684_track_descriptions, R.array.Audio550684_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                // refreshList then creates the adapter; auto-play waits there until the service is
                // bound.
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio550684_track_types, R.array.Audio550684_track_files);
            }
            // Shows the spinner when the manager is already expanding; showRefreshAction defers it
            // until the menu exists.
            if (Audio550684_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the foreground color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the PlaylistManager to build the playlist from the same resource arrays onCreate uses
     * and to save it afterwards. A builder-made playlist with this screen's name, modes and owner
     * is set as the manager's current playlist first. The result arrives as PLAYLIST_EXPANDED or
     * as an ERROR status, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550684_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio550684.this);
        builder.name = "Audio550684/playlist_2";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // This must happen before startService, because the manager reads its static current
        // playlist rather than an extra.
        Audio550684_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550684_track_files);
        intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550684_track_titles);
        intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550684_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550684_track_types);
        intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", "Audio550684_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. A pending auto-play is started only when the service is stopped, or
     * paused on another playlist. Without a bound service, auto-play stays pending for
     * playerConnection.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(Audio550684.this, Audio550684.this, Audio550684.this, playlist, R.layout.audio_list_row_audio550684));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method leaves early.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row; -1, which comes when no row is fully visible, is stored
            // as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state and current index are saved with the scroll row, in the
                        // activity's private preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True from bindService until onStop, so a second onStart before the connection arrives does
     * not bind twice.
     */
    private boolean serviceBinding = false;

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player only when neither bound nor binding; BIND_AUTO_CREATE creates the
        // service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app993026.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download still in progress outlives this screen.
            Intent cacheIntent = new Intent("com.mivorio.dev842139.app993026.AudioCache.action.START", null, this, AudioCacheService.class);
            // The cache service is started and bound with the same intent, so the running service
            // is the one bound to.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the field
        // again, so each start registers it exactly once.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993026.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev842139.app993026.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993026.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app993026.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls up to date at once, before the player connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Undoes everything onStart set up: an expandable playlist is saved unless the manager is
     * already saving, the sync task is cancelled, both services are unbound and all four receivers
     * are unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio550684_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // Unbinds even while the connection is still pending, because bindService was called
        // either way.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped so the next refresh looks them up again;
        // a null title view also lets refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Ignores null or empty messages and reuses one Toast, setting its text each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * First step of setting a sound when the app may not change system settings: the request is
     * remembered, and a rationale dialog offers the system write-settings screen for this package.
     * Its return is handled in onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app993026"));
                        Audio550684.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(rationale, listener, cancelListener);
    }

    /**
     * After the write-settings screen closes, a pending sound request goes on to the
     * storage-permission step if writing is now allowed; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestPermissionAndSet(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Write-settings permission exists only from API 23; older versions always count as
        // allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }


    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * indicator, saves the mode under "PLAYLIST_MODE" and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String confirmMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from this screen's.
                // When both are the same instance it has just been shuffled, so shuffling again
                // would reorder it a second time.
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Saved with commit, so getEffectiveShuffleMode reads the new mode on its next call.
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int activeColor = activeTint;
            int inactiveColor = inactiveTint;

            // SHUFFLE keeps the current icon and switches to the active tint; SEQUENTIAL and any
            // other mode reset the icon and use the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to this screen's playlist, redraws the indicator,
     * saves the mode under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }


        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int activeColor = activeTint;
            int inactiveColor = inactiveTint;

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with the repeat-one icon; the others use the plain
                // repeat icon.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set on the next line replaces this one, so ALL_TRACKS ends
                    // with the active tint.
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio550684.this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or outside the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Finishes a sound request after the system permission prompt. Codes 1 to 3 set the matching
     * sound type for pendingItemId when the first result is granted, and the pending fields are
     * cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Hands a playlist item to SetRingtoneService as the given sound type. In order, it needs
     * mounted external storage, a playlist, a valid index, a non-live item and, for the ringtone
     * type only, a phone radio; the first failing check shows a toast.
     */
    private void setRingtoneFromItem(int itemId, int typeRingtone) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An index outside the playlist gives a null item and the "could not get selected
                // item" toast.
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(typeRingtone));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && typeRingtone == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type,
                        // and reports back with a broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app993026.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app993026.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app993026.SetRingtoneService.RINGTONE_TYPE", typeRingtone);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            cantSetRingtoneMessage(typeRingtone);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only also returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void cantSetRingtoneMessage(int typeRingtone) {
        String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(typeRingtone));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; every caller here passes one of the three.
     */
    private String ringtoneTypeName(int typeRingtone) {
        int resourceId;
        switch (typeRingtone) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(typeRingtone));
        }
        return getString(resourceId);
    }

    /**
     * The share item is kept as an always-shown action with its icon, or removed. The refresh item
     * is kept only for expandable playlists and shows the spinner if one was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshAction();
        } else {
            // Clearing refreshItem makes showRefreshAction record the request instead of touching
            // a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before the menu opens, the shuffle and repeat submenus get the entry matching the current
     * effective mode checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                // Starts at the "off" entry, so a mode missing from the switch still checks
                // something.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }



        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; any item not marked selected here is also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean selected = false;

        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        switch (itemId) {
            // The scroll position is saved before expanding, so the rebuilt list can return to the
            // same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                selected = true;
                break;
            case R.id.goto_current_track:
                selected = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Stop goes to the service as a start command carrying its stop action rather than as
            // a direct call.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                selected = true;
                break;

            case R.id.share: {
                String message = "";
                // While the player is prepared, the message is built from its now-playing text,
                // skipping the no_track text, plus the current item's uri when that item shows it.
                // Otherwise, the playlist's current item is formatted by buildNowPlayingText.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the message falls back to "listening to" followed by the
                // app title.
                String shareMessage = message.length() == 0 ? getString(R.string.listening_to, ActivityHelper.getAppTitle(this, appNameResId)) : message;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                selected = true;
            }
            break;

            // The shuffle entries leave selected false, so the selection also reaches the
            // superclass.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                selected = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                selected = false;
                break;

            // Repeat entries take effect only when a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    selected = true;
                }
                break;
        }

        return selected || super.onOptionsItemSelected(item);
    }
    /**
     * True when the device has a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available. Only the ringtone type and the ringtone menu entry depend on
     * it.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Preferences shared by the audio screens, holding "REPEAT_MODE" and "PLAYLIST_MODE".
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app993026.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = getAudioPreferences();
        // Reads the saved repeat mode, OFF when none is saved; a stored name that is not a
        // RepeatMode constant makes valueOf throw.
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The fallbacks below run only when no preferences object was returned. With preferences
     * present, the saved value or OFF wins, so a playlist set to ALL_TRACKS with nothing saved
     * still reports OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPreferences = getAudioPreferences();
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same order as getEffectiveRepeatMode: the saved value, or SEQUENTIAL when none is saved, and
     * the playlist or service mode only when there are no preferences.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550684_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Puts the progress view on the refresh item when the menu exists; otherwise records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and forgets any deferred request, so a later menu rebuild does not
     * show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player control buttons by view ID. Play, pause and stop go to the service as
     * start commands; previous and next go to the service only when it holds this playlist, and
     * otherwise move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first, so pressing
                    // play takes the service over from any other playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev842139.app993026.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without the service on this playlist, only the local cursor moves and
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Advancing counts as a manual step for the playlist.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a message naming the new mode.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message for
                // each step.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the player. When the
     * service holds this playlist the controls are enabled and filled from it; otherwise they are
     * reset and show the no_track title.
     */
    private void refreshPlaybackUi() {
        // Looked up afresh on every call, so the field is current after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isServicePlayingCurrent()) {
            seekBar.setEnabled(true);
            // Duration and position are read only once the player is prepared; before that the bar
            // sits at 0 with its previous maximum.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced with the now-playing text only when it is not set yet or
                // shows no_track, so an error message or a blanked title set by a broadcast is
                // kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                String currentTime;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int duration = audioService.getDuration();
                String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(totalTime);
                // Restarts progressUpdater, which stops rescheduling itself once playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on every refresh. Only user drags seek, and only while
            // the service holds this playlist, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingCurrent()) {
                            audioService.seekTo(progress);
                        }
                        String currentTime = TimeFormatter.format(progress);
                        setCurrentTime(currentTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        } else {
            // No service or different playlist is playing. Shut down UI
            seekBar.setEnabled(false);
            // The controls go idle and the rows are redrawn so no row stays marked as playing.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTrackTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Works only once the time label has been looked up; otherwise the timer is left running.
     */
    private void stopTrackTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isServicePlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so later
     * comparisons and saved state still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows exactly one of play and pause. A request to show pause is turned down to play when the
     * service is not on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isServicePlayingCurrent();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes index the playlist's current track and asks the service to play it, handing over this
     * playlist first. Nothing starts when the adapter has no item at that index or when the
     * service is not bound.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            // The index is set on the playlist even when no playback follows.
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio550684.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app993026.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view lets refreshPlaybackUi write the new track's
                // title.
                trackTitleView = null;
                // Bind to the service if it is not bound yet
                if (!serviceBound) {
                    // Binds with the same play intent when the connection is not yet up;
                    // playerConnection then refreshes the controls.
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) return;

        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item ID and
     * the action as its group ID, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info flow.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as its flag, matching the check in
            // setRingtoneFromItem.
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
            // The download items, for the tracks groups 11 and 12 accept.
            if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                // Download and per-track playback entries use groups 11 to 19 and appear only for
                // remote items that are not live streams.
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

    /**
     * Runs the long-press menu action chosen for one row: the item ID is the row position and the
     * group ID selects the action. Handled groups return true and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // The group ID doubles as the permission request code, 1 ringtone, 2
                            // notification or 3 alarm, which is the numbering
                            // requestPermissionAndSet and onRequestPermissionsResult expect.
                            requestPermissionAndSet(groupId, position);
                        } else {
                            requestWriteSettingsPermission(groupId, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(groupId, position);
                        } else {
                            requestWriteSettingsPermission(groupId, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(groupId, position);
                        } else {
                            requestWriteSettingsPermission(groupId, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Shares the row's text built by buildNowPlayingText, with the app title
                        // as a fallback; a missing playlist or item shows a toast instead.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only the item is stored here; showDialog(3) leads to
                            // onPrepareDialog, which starts the fetch for it.
                            this.gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and then play: the cache service gets a PendingIntent that asks
                // AudioService to play this row once the download completes.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. Without FLAG_UPDATE_CURRENT,
                            // PendingIntent.getService hands back an existing matching
                            // PendingIntent and ignores extras, so a shared code would replay an
                            // older track index or playlist.
                            int requestCode = IdGenerator.next();
                            // The play request carries the row index, the playlist ID, the
                            // manager's action prefix, the title when there is one, and a separate
                            // PendingIntent that reloads the saved playlist file, which the
                            // service receives in case it needs the playlist again.
                            PendingIntent callback = null;
                            Playlist queue = playlist;
                            String title = audioItem.title;
                            Intent callbackIntent = new Intent("com.mivorio.dev842139.app993026.audio.action.PLAY", null, this, AudioService.class);
                            callbackIntent.putExtra("com.mivorio.dev842139.app993026.extra.TRACK_INDEX", position);
                            callbackIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYER_TYPE", 0);
                            if (queue != null) {
                                callbackIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYLIST_ID", queue.id);
                            }
                            callbackIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYLIST_MANAGER_PREFIX", Audio550684_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                callbackIntent.putExtra("com.mivorio.dev842139.app993026.extra.TITLE", title);
                            }
                            Intent restoreIntent = Audio550684_PlaylistManager.createLoadIntent(this, "Audio550684_playlist.json");
                            // The restore PendingIntent gets its own fresh request code, for the
                            // same reason as the play request.
                            PendingIntent restoreCallback = PendingIntent.getService(this, IdGenerator.next(), restoreIntent, PendingIntent.FLAG_IMMUTABLE);
                            callbackIntent.putExtra("com.mivorio.dev842139.app993026.extra.PLAYLIST_LOAD_INTENT", restoreCallback);
                            callback = PendingIntent.getService(this, requestCode, callbackIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (callback != null) {
                                // The bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the autoplay
                                // PendingIntent.
                                if (this.cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true, callback);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev842139.app993026.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY_INTENT", callback);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with no autoplay, sent directly or by starting the cache service.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            Intent cacheIntent;
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev842139.app993026.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev842139.app993026.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && this.cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row the service is playing from this playlist;
                // for any other row the action is consumed without effect.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        if ((!isPlaylistCurrent || !playlist.isCurrentIndex(position))) return true;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        if ((!isPlaylistCurrent || !playlist.isCurrentIndex(position))) return true;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Rewind: on the row the service is playing, the player seeks to 0 and the saved
                // cache position is reset. On any other row only the saved position is reset,
                // which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        if ((isPlaylistCurrent && playlist.isCurrentIndex(position))) {
                            positionReset = true;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (this.cacheService != null) {
                                cacheService.setItemPosition(playlist.getUri(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getUri(position), 0);
                                positionReset = true;
                            }
                        }
                        // Rows are redrawn only when a position was actually reset.
                        if (positionReset) {
                            RecyclerView.Adapter trackListAdapter = recyclerView.getAdapter();
                            if (trackListAdapter != null) {
                                trackListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the downloaded copy, directly or by starting the cache service with a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev842139.app993026.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev842139.app993026.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Saves the dialog, title and spinner state that onCreate restores. The scroll offset is saved
     * only while dialog 2 is showing with its view, so otherwise it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause, so restoreListPosition can return to it later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to this screen, an expandable playlist is refreshed according to the manager's
        // stored status.
        if (playlistIsExpandable) {
            AdLoader.refresh();
            // EXPANDED runs the expand again; SAVED loads the file with the one-day limit,
            // 86,400,000 ms. Any other status does nothing.
            PlaylistStatus playlistStatus = Audio550684_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the PlaylistManager to write this screen's playlist to the same JSON file that
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app993026.Audio550684.PlaylistManager.action.SAVE", null, this, Audio550684_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME", "Audio550684_playlist.json");
        // The manager takes the playlist from this static slot, so it must be set before the
        // service starts.
        Audio550684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds dialog 2, the track-info view with an OK button, and dialog 3, the "getting track
     * info" progress spinner. The contents of dialog 2 and the fetch behind dialog 3 are both set
     * up in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog to fill and for
                // onSaveInstanceState to read the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancelling clears the flag, so the dialog
                                // is not rebuilt after the next recreation.
                                Audio550684.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio550684.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running loader and discards the dialog, so the
                // next showDialog(3) creates it again and prepares a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio550684 caller = Audio550684.this;
                        if (caller.trackInfoTask != null) {
                            caller.trackInfoTask.cancel(true);
                            caller.trackInfoTask = null;
                            caller.gettingTrackInfo = null;
                            caller.removeDialog(3);
                        }
                    }
                });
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
            // Fills dialog 2 from the trackInfo fields. Each of the artist, album, year, stream
            // and description sections is shown, with its heading and divider, only when its text
            // is non-empty.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackInfoTitle = this.trackInfoTitle;
                        // An empty title shows the track_has_no_title text instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);

                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);

                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);

                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; it happens only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts fetching details for gettingTrackInfo each time dialog 3 is shown. Live
            // streams use AsyncLoader, or show their details at once when hasNewHtml says the uri
            // is not new. Assets are read through an asset file descriptor, and other items use
            // MetadataFetchTask.
            case 3:
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            gettingTrackInfo = item;

                            LoadCallback callback = new StreamInfoCallback(Audio550684.this, item);
                            AsyncLoader task = new AsyncLoader(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Without a new fetch, the empty result still opens dialog 2 with the
                            // item title and description.
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        gettingTrackInfo = item;

                        LoadCallback callback = new TrackInfoCallback(Audio550684.this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is put in front of the uri, so
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws when the asset is missing or stored compressed;
                                // that case is reported as "not available".
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoUnavailableRunnable(Audio550684.this, item));
                                }
                            }
                        } else {
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch for, the progress dialog is closed with an error
                    // toast.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(Audio550684.this));
                    }
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Stops any running fetch and drops the service reference before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int defaultColor) {
        // A swatch of -1 keeps the current controls background; the text and icon tints are
        // refreshed either way.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout audioControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultColor);
    }

    /**
     * Overwritten by applyThemeColors at the end of onCreate, before the indicator methods read
     * them.
     */
    private int activeTint = 0xDF000000 | 0x1FFFFFFF;
    private int inactiveTint = 0xDF000000 | 0x1FFFFFFF;
    private int toolbarColor;

    /**
     * Works out the active tint, from the toolbar theme's text color when textColor is -1 or from
     * textColor itself, and derives the inactive tint from the theme's secondary color. It then
     * colors the controls: buttons, title and times get the active tint, and the shuffle and
     * repeat indicators get the inactive one until their update methods recolor them.
     */
    private void applyThemeColors(int textColor) {
        boolean useThemeColor = textColor == -1;
        if (useThemeColor) {
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                int foregroundColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resourceId));
                activeTint = foregroundColor;
            }
        } else {
            activeTint = textColor;
        }
        // If the toolbar theme cannot be resolved, the inactive tint stays equal to the active
        // tint.
        inactiveTint = activeTint;
        final int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resourceId), activeTint);
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(activeTint);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(activeTint);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.prev);
            if (imageView != null) {
                imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.next);
            if (imageView != null) {
                imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
            // updateRepeatIndicator later switch them according to the current mode.
            ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (imageView != null) {
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageView != null) {
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(activeTint);
            }
        }
    }
}
