package com.mivorio.dev842139.app993026;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. The audio screens bind to it (action START) to read its state, drive it with the
 * action intents below and follow it through its local broadcasts. It plays the playlist a screen
 * hands over with setPlaylist and keeps that list's current index and player state, so the screen
 * and the service see the same current track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The screens read the STATE extra back with State.valueOf, so the broadcast carries name().
     */
    public enum State { Stopped, Paused, Preparing, Playing }

    static final String ACTION_PLAY = "com.mivorio.dev842139.app993026.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev842139.app993026.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev842139.app993026.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev842139.app993026.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.dev842139.app993026.audio.action.PREVIOUS";

    /**
     * -1 plays the current track, or the first one when there is none.
     */
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev842139.app993026.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev842139.app993026.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app993026.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.mivorio.dev842139.app993026.extra.TITLE";
    /**
     * A PendingIntent of the playlist manager's LOAD, sent when PLAYLIST_ID names another list.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev842139.app993026.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev842139.app993026.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev842139.app993026.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev842139.app993026.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app993026.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev842139.app993026.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev842139.app993026.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev842139.app993026.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev842139.app993026.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev842139.app993026.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the static hand-overs: the playlist managers have no binding.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in ms: a seek asked for while the track was still
     * preparing. The screens reset it whenever they pick what plays, so it never carries over to
     * another track.
     */
    public int startPosition = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the playlist managers hand lists over from their worker threads.
     */
    private volatile Playlist playlist;
    private MediaPlayer player;
    /**
     * The track in the player, which may differ from the playlist's current one once the list
     * has been replaced.
     */
    private AudioItem currentItem;
    /**
     * True while the track plays from its download in the cache, so it no longer streams.
     */
    private boolean playingDownload;
    private State state = State.Stopped;
    private boolean prepared = false;
    private String nowPlayingText = "";
    private int playerType = 0;
    /**
     * Set by PlaybackController when it pauses for the background; any choice of the user clears
     * it, so only that pause is undone when the app comes back.
     */
    private boolean autoResume = false;
    /**
     * The playlist a PLAY waits for after sending its load intent, and the track it plays then.
     */
    private volatile String awaitedPlaylistId;
    private int awaitedTrackIndex;

    /**
     * The running service or null, for PlaybackController, which has no binding.
     */
    static AudioService getInstance() {
        return instance;
    }

    /**
     * Hands a list to the running service, which plays from it from now on. Static because the
     * playlist managers call it without a binding. A PLAY waiting for this list plays now.
     */
    static void setPlaylist(Playlist playlist) {
        final AudioService service = instance;
        if (service != null) {
            service.playlist = playlist;
            if (playlist != null && playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                service.awaitedPlaylistId = null;
                final int trackIndex = service.awaitedTrackIndex;
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.playTrack(trackIndex);
                    }
                });
            }
        }
    }

    /**
     * A playlist manager loaded a list. The service takes it only when a PLAY waits for it, so a
     * screen loading its own list does not change what plays; the screens hand their lists over
     * themselves.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null && playlist.id != null
                && playlist.id.equals(service.awaitedPlaylistId)) {
            setPlaylist(playlist);
        }
    }

    /**
     * A playlist manager expanded a list and hands the result here; as with a loaded list, only a
     * PLAY waiting for it takes it.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * @return the track in the player, or null when none was played yet
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the track comes over the network (a remote file or a live stream) rather than
     * from the app's assets or its download in the cache.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote() && !playingDownload;
    }

    /**
     * True while the player holds a prepared track, whose duration and position can be read.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * @return the track's length in ms, or -1 without a prepared track
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return the position in ms, or -1 without a prepared track
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (state == State.Preparing) {
            startPosition = position;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    boolean isAutoResume() {
        return autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Whatever the user does next replaces a PLAY still waiting for its playlist.
            awaitedPlaylistId = null;
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                    prepare(playlist.getCurrentItem());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    prepare(playlist.getCurrentItem());
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for a track of another playlist (e.g. a download that finished after the user moved
     * on) sends that list's load intent and waits: the manager hands the loaded list over through
     * onPlaylistLoaded, and the track plays then.
     */
    private void play(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedTrackIndex = trackIndex;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                awaitedPlaylistId = null;
                broadcastError(getString(R.string.audio_error_playing));
            }
            return;
        }
        playTrack(trackIndex);
    }

    /**
     * Plays a track of the playlist. The track already in the player is not started again: a
     * paused one goes on where it stopped, a playing or preparing one is left alone.
     */
    private void playTrack(int trackIndex) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        if (trackIndex == -1) {
            trackIndex = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        AudioItem item = list.getItem(trackIndex);
        if (item == null) {
            return;
        }
        list.setCurrentIndex(trackIndex);
        if (state != State.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    setState(State.Preparing);
                }
            }
            return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        playingDownload = false;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                // Asset tracks sit under the playlist folder when one is set.
                String path = item.uri;
                if (playlist != null && playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A finished download plays from its file, in the cache the screens make current.
                // It goes on from the position kept in its cache item.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                playingDownload = cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists();
                player.setDataSource(playingDownload ? cache.getPath(item.uri) : item.uri);
                if (playingDownload) {
                    startPosition = cache.getItem(item.uri).position;
                }
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            stop();
            broadcastError(getString(R.string.audio_error_playing));
        }
    }

    /**
     * A pause while the track still prepares is kept: the track is then prepared but not started.
     */
    private void pause() {
        if (state == State.Playing) {
            player.pause();
            storePosition(player.getCurrentPosition());
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        stopSelf();
    }

    /**
     * Leaving the track, or stopping it, keeps its position for the next time it plays.
     */
    private void releasePlayer() {
        if (player != null) {
            if (prepared) {
                storePosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Keeps the position of a track that plays from its download in its cache item, where the
     * screens' Rewind resets it.
     */
    private void storePosition(int position) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (playingDownload && cache != null) {
            cache.setPosition(currentItem.uri, position);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say, or stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that played to its end starts again at 0, so its position is not kept again
        // when the player is released.
        storePosition(0);
        prepared = false;
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastError(getString(R.string.audio_error_playing));
        return true;
    }

    /**
     * Every change goes to the shared playlist and the screens. The notification shows while a
     * track is loaded and can be dismissed while paused.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);

        if (newState == State.Stopped) {
            stopForeground(true);
        } else if (newState == State.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * A tap reopens the screen that owns the playlist, which reads the fromNotification extra.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != State.Paused);
        if (playlist != null && playlist.title != null) {
            builder.setContentText(playlist.title);
        }
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /**
     * The screens' filters carry the default category, as the playlist managers' broadcasts do.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
