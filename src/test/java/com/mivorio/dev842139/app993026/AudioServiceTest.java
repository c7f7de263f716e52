/*
 * Tests AudioService with Robolectric's ShadowMediaPlayer in place of real playback. addMedia
 * registers a duration for each of the three sources of the playlists built here, and setUp binds
 * the service and records its state, position, text, track and error broadcasts. Each test sends
 * action intents through the controller and then moves the main looper on in simulated time, so
 * that the 100 ms preparation and whole tracks can pass. Results are read from the recorded
 * broadcasts, the playlist and the service's getters.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven as the screens and the playlist managers drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in milliseconds that every registered source reports.
     */
    static final int DURATION = 10000;
    static final String REMOTE = "http://localhost:8080/track.mp3";
    static final String STREAM = "http://localhost:8080/live";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised after each start command, so each one gets a new id.
     */
    private int startId = 1;

    /**
     * Media info for the asset chime (under the playlist folder "audio"), a remote file and a
     * stream; any other source makes ShadowMediaPlayer throw.
     */
    static void addMedia(Context context) throws Exception {
        // Asset descriptors are turned into the string "asset@" plus their offset, so the source
        // the service builds from the chime's descriptor matches the one registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = context.getAssets().openFd("audio/chime.ogg");
        // MediaInfo(DURATION, 100) makes a 10000 ms track that needs 100 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new MediaInfo(DURATION, 100));
        afd.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(DURATION, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(DURATION, 100));
    }

    /** Three tracks as a screen builds them: an asset, a remote file and a live stream. */
    static Playlist playlist(Context context, String name) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = name;
        builder.folder = "audio";
        builder.ownerClassName = "com.mivorio.dev842139.app993026.Audio550684";
        // Parallel arrays, one entry per track. The stream's title is empty, and a test checks
        // that its uri is shown in its place. The last array gives each track's type.
        return builder.addTracks(new String[]{"chime.ogg", REMOTE, STREAM}, new String[]{"Chime", "Remote", ""},
                new String[]{"", "", ""}, new String[]{"asset", "file", "stream"}).build();
    }

    @Before
    public void setUp() throws Exception {
        addMedia(app);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(
                new Intent(app, AudioService.class))).serviceReference.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        // Every send through this helper uses player type 0.
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        send(intent);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, startId++);
        // Idles after each command, so its broadcasts have arrived before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the preparation delay (100 ms) or more. */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The STATE extras of the state broadcasts since the last call, in order. */
    private String states() {
        StringBuilder states = new StringBuilder();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.append(states.length() > 0 ? "," : "").append(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        // Clears every recorded broadcast, not only the state ones, so later reads see only what
        // comes after.
        broadcasts.clear();
        return states.toString();
    }

    private Intent last(String action) {
        // Searches from the end, so the most recent broadcast of the action wins; returns null if
        // there is none.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void playPauseSeekAndStopAsTheScreensDo() {
        Playlist list = playlist(app, "one");
        service.setPlaylist(list);
        service.startPosition = 0;
        service.setAutoResume(false);
        send(service.getPlayAction(), 0);
        assertEquals("Chime", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertNotNull(last(AudioService.BROADCAST_TRACK_CHANGED));
        // The duration is -1 until preparation has finished.
        assertEquals(-1, service.getDuration());
        // A seek while the track prepares is where it starts.
        service.seekTo(2000);
        // 100 ms covers the preparation delay, so the track is playing afterwards.
        idleFor(100);
        assertEquals("Preparing,Playing", states());
        assertSame(AudioService.State.Playing, list.playerState);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        // The seek made while preparing became the starting position.
        assertEquals(2000, service.getCurrentPosition());

        // The notification reopens the owner screen.
        Intent reopen = shadowOf(shadowOf(controller.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev842139.app993026.Audio550684", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // A seek while playing is reported through a POSITION_CHANGED broadcast carrying the new
        // position.
        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", states());
        assertTrue(service.isPaused());
        idleFor(1000);
        // A second paused for 1000 ms leaves the position at 5000.
        assertEquals(5000, service.getCurrentPosition());
        // The play button sends the current index: the paused track goes on, it is not restarted.
        send(service.getPlayAction(), list.getCurrentIndex());
        assertEquals("Playing", states());
        idleFor(1000);
        // 1000 ms of play takes the position from 5000 to 6000.
        assertEquals(6000, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", states());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // Once stopped, the service is no longer prepared and reports no position.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        Playlist list = playlist(app, "one");
        service.setPlaylist(list);
        // Index 1 is the remote file, and the test expects isStreaming to be true for it too.
        send(service.getPlayAction(), 1);
        idleFor(100);
        assertTrue(service.isStreaming());
        send(service.getNextAction(), -1);
        idleFor(100);
        assertEquals(2, list.getCurrentIndex());
        // A track without a title shows its uri.
        assertEquals(STREAM, service.getNowPlayingText());
        assertSame(list.getItem(2), service.getCurrentItem());
        assertEquals("Preparing,Playing,Preparing,Playing", states());
        // Next from the last index, 2, wraps round to 0.
        send(service.getNextAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        // Previous from 0 wraps round to the last index, 2.
        send(service.getPreviousAction(), -1);
        idleFor(100);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
        Playlist list = playlist(app, "one");
        service.setPlaylist(list);
        send(service.getPlayAction(), 1);
        // 100 ms to prepare plus the whole track ends track 1 and moves on to track 2.
        idleFor(100 + DURATION);
        assertEquals(2, list.getCurrentIndex());
        // Repeat off: the end of the last track stops.
        idleFor(100 + DURATION);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        send(service.getPlayAction(), 2);
        // ALL_TRACKS: the end of track 2 wraps round to 0, whose preparation the next 100 ms
        // finishes.
        idleFor(100 + DURATION);
        assertEquals(0, list.getCurrentIndex());
        idleFor(100);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        // ONE_TRACK: the end of track 0 prepares track 0 again, giving exactly one Preparing and
        // one Playing.
        idleFor(DURATION);
        idleFor(100);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("Preparing,Playing", states());
    }

    @Test
    public void aMissingTrackSendsAnError() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "missing";
        // none.ogg has no registered media info, so ShadowMediaPlayer throws when it is set as the
        // source.
        service.setPlaylist(builder.addTracks(new String[]{"none.ogg"}, new String[]{"None"}, new String[]{""},
                new String[]{"asset"}).build());
        // An index of -1 is sent with the play action.
        send(service.getPlayAction(), -1);
        assertEquals(app.getString(R.string.audio_error_playing),
                last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
    }

    /**
     * A download's autoplay: PLAY for a track of a list the service does not hold sends the list's
     * load intent; the manager loads the list and hands it over, and the track plays.
     */
    @Test
    public void playForAnotherPlaylistLoadsItFirst() throws Exception {
        service.setPlaylist(playlist(app, "one"));
        Playlist other = playlist(app, "two");
        // The second list is saved under the file name that its load intent names.
        new Playlist.PlaylistFile(other).save(app, "Audio550684_playlist.json");

        Intent play = new Intent("com.mivorio.dev842139.app993026.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, other.id);
        play.putExtra(AudioService.EXTRA_TITLE, "Remote");
        // The manager's load intent for that file, wrapped in a PendingIntent for the service to
        // send.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                Audio550684_PlaylistManager.createLoadIntent(app, "Audio550684_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        send(play);
        // The title from the intent is shown at once, while the held playlist stays "one" until
        // the other list is loaded.
        assertEquals("Remote", service.getNowPlayingText());
        assertEquals("one", service.getPlaylist().id);

        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio550684_PlaylistManager.ACTION_LOAD, load.getAction());
        // Runs the manager on the load intent; its PLAYLIST_LOADED broadcast hands the list to the
        // service.
        PlaylistManagersTest.run(Robolectric.buildService(Audio550684_PlaylistManager.class).create(), load, 1,
                Audio550684_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        // Lets the handed-over track finish its 100 ms preparation.
        idleFor(100);
        assertEquals("two", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
