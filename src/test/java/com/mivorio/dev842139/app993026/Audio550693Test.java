/*
 * Robolectric tests that drive the Audio550693 screen the way a user does and check the services
 * it starts. A local HttpServer answers the feed, the status page and every audio URL on real pool
 * threads. AudioService and AudioCacheService are built once per test, and each one's binder is
 * registered for binding. pump() hands every started service intent to its service on the test
 * thread and idles the main looper, and await() repeats pump() until a condition holds. setUp must
 * run before the screen is launched, and tearDown drains intents before it destroys the services.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Audio550693 as a user drives it. Its list has a feed entry, so the screen loads and expands it
 * through Audio550693_PlaylistManager against a feed served on localhost:8080, as are the remote
 * track, the live stream's /7.html and the episodes. AudioService, the cache and the other
 * services run from the intents the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio550693Test {

    /**
     * The server binds the same host and port in startServer, and every feed enclosure URL is
     * built from this prefix, so the two must change together.
     */
    private static final String HOST = "http://localhost:8080/";
    /**
     * This URL is the key under which the cache and ShadowMediaPlayer metadata are looked up in
     * the download and track-info tests.
     */
    private static final String TRACK = HOST + "track1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Server pool threads read this field on each /feed.xml request while the test thread replaces
     * it. Assigning a new feed therefore affects only the next expansion, such as a refresh or a
     * later launch.
     */
    private volatile String feed = feed("One", "Two");
    /** Holds the /7.html answer until counted down, so the progress dialog can be seen. */
    private volatile CountDownLatch statusPage = new CountDownLatch(0);
    /**
     * Both controllers live for the whole test, so recreating the screen binds to the same service
     * objects and their playback and cache state carry over.
     */
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    /**
     * Services other than the four handled by name are built lazily, one per class name, and
     * reused so they keep state across intents; tearDown calls onDestroy on each.
     */
    private final Map<String, Service> helpers = new HashMap<>();
    /** Every service intent the screen (or a PendingIntent of it) started, in order. */
    private final List<Intent> started = new ArrayList<>();
    private ActivityController<Audio550693> controller;
    private Audio550693 screen;

    private static String feed(String... titles) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>");
        for (String title : titles) {
            rss.append("<item><title>").append(title).append("</title><description>Episode</description><enclosure url=\"")
                    .append(HOST).append(title).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        // The channel and rss elements are closed only after all items are appended, which keeps
        // the document well formed even for zero titles.
        return rss.append("</channel></rss>").toString();
    }

    /**
     * The server starts first so it is listening before any screen or service can request the
     * feed.
     */
    @Before
    public void setUp() throws Exception {
        startServer();
        // External storage is reported as mounted before either service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source plays for 2 s; the tests never advance the clock that far while playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 0));
        // Only create() runs here; start commands arrive later through pump(), one per intent the
        // screen starts.
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Any bindService call for AudioService receives the binder of the same instance held in
        // player, so bound calls and started intents reach one object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
        // The cache binder is registered for this exact intent, so the screen's bind must use an
        // equal Intent(app, AudioCacheService.class).
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    /**
     * Other test runs on this machine may hold port 8080 for a moment, so binding is retried.
     */
    private void startServer() throws Exception {
        // Each failed bind sleeps 100 ms. Once n exceeds 1200, which is about two minutes of
        // retries, the BindException is rethrown and setUp fails.
        for (int n = 0; server == null; n++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            } catch (BindException e) {
                if (n > 1200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // A cached pool lets a /7.html request that is parked on statusPage wait without blocking
        // the feed or a track download on another thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Only the path is compared, so query strings do not change which branch answers.
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/feed.xml")) {
                body = feed.getBytes("UTF-8");
            } else if (path.equals("/7.html")) {
                // The latch starts at zero, so this returns at once unless a test has installed a
                // latch of count one to hold the progress dialog open.
                try {
                    statusPage.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the page is still answered, so an
                    // interrupted wait does not leave the client hanging.
                    Thread.currentThread().interrupt();
                }
                // The live-stream info test expects 12 listeners, 9 unique, a peak of 30, a
                // maximum of 100 and 128 kbps to be read from these comma-separated fields, with
                // the text after the last comma as the song.
                body = "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes("UTF-8");
            } else {
                // Every other path, including the episodes and track1.mp3, gets 20000 zero bytes;
                // the download test checks that the cached file has exactly this length.
                body = new byte[20000];
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            // The declared length equals the body length, so clients can read to the end instead
            // of waiting for the connection to close.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException e) {
                // the client went away, e.g. a cancelled lookup
            }
        });
        server.start();
    }

    /**
     * The order matters. Destroying the activity first lets it send its stop or unbind intents,
     * pump() then delivers them to services that are still alive, and only afterwards are the
     * services destroyed.
     */
    @After
    public void tearDown() {
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            pump();
            for (Service helper : helpers.values()) {
                helper.onDestroy();
            }
            player.destroy();
            cache.destroy();
        } finally {
            // The latch is released inside finally so that a server thread blocked on /7.html can
            // finish before stop(0), even when teardown throws.
            statusPage.countDown();
            if (server != null) {
                server.stop(0);
            }
            // The current playlist and the registered cache are static, so they are cleared here
            // or the next test would start with this test's data.
            Audio550693_PlaylistManager.setCurrentPlaylist(null);
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    /** Runs the intents started so far through their services until none is left. */
    private void pump() {
        Intent intent;
        // The outer loop repeats because idling the looper can post work that starts more
        // services; it ends only when the queue stays empty after an idle.
        do {
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                    continue; // Robolectric lists a bindService intent among the started ones
                }
                // Only intents past the bind filter are recorded, and the list size doubles as an
                // increasing startId for each command.
                started.add(intent);
                if (name.equals(AudioService.class.getName())) {
                    player.withIntent(intent).startCommand(0, started.size());
                } else if (name.equals(AudioCacheService.class.getName())) {
                    cache.withIntent(intent).startCommand(0, started.size());
                } else if (name.equals(Audio550693_PlaylistManager.class.getName())) {
                    // A fresh IntentService is built for each intent, and handleIntent runs its
                    // work synchronously on the test thread, so the result is visible right after
                    // pump().
                    Robolectric.buildIntentService(Audio550693_PlaylistManager.class, intent).create().handleIntent();
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
                } else {
                    Service helper = helpers.get(name);
                    if (helper == null) {
                        try {
                            // Unknown service classes are loaded by name; a class that cannot be
                            // found fails the test instead of being skipped.
                            helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                        } catch (ClassNotFoundException e) {
                            throw new AssertionError(e);
                        }
                        helpers.put(name, helper);
                    }
                    helper.onStartCommand(intent, 0, started.size());
                }
            }
            // Idling here runs the main-thread callbacks, such as adapter updates and toasts, that
            // the commands just delivered have posted.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, roughly ten seconds plus pump time, so real HTTP
     * threads can finish. The condition is checked after each pump(), and the test fails with the
     * given label if it never holds.
     */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int n = 0; n < 1000; n++) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out: " + what);
    }

    private Audio550693 launch(Intent intent) throws InterruptedException {
        // setup() runs the activity through create, start and resume, and the controller is kept
        // so tearDown and the tests can drive its lifecycle later.
        controller = Robolectric.buildActivity(Audio550693.class, intent).setup();
        screen = controller.get();
        // The list only gains rows after the playlist manager has expanded the feed over HTTP, so
        // launch blocks until at least one row exists.
        await("the list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        return screen;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        // The view holder exists only once the position is laid out, so the list is scrolled there
        // and the looper idled before lookup; otherwise findViewHolderForAdapterPosition would
        // return null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.track_row_title)).getText().toString();
    }

    /** The row's context menu as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The context menu is built from the row view itself, so the items are whatever the screen
        // registers for that row.
        row(position).createContextMenu(menu);
        return menu;
    }

    private void selectContextItem(int position, int group) {
        // Picks the first item whose group id matches, and asserts that the screen reports the
        // selection as handled.
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        // Reached when the row's menu has no item in that group, for example when a row type does
        // not offer an action.
        fail("no item of group " + group + " for track " + position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private MenuItem toolbarItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        TextView view = (TextView) latestDialog().findViewById(id);
        // Hidden views yield null rather than their stale text, so assertNull in the tests means
        // that section of the dialog is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        pump();
    }

    private String sharedText() {
        // Each share consumes one started activity, so consecutive calls check successive shares
        // in order.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void playRow(int position, String title) throws InterruptedException {
        row(position).performClick();
        // The title is checked as well as isPlaying, because the service may still report the
        // previous item playing until the new one is prepared.
        await("playing " + title, () -> player.get().isPlaying() && title.equals(player.get().getCurrentItem().title));
    }

    @Test
    public void listShowsThePlaylistWithTheFeedExpanded() throws Exception {
        // A null intent starts the screen without extras.
        launch(null);

        // The three fixed entries come first, and the feed entry is replaced by its two episodes,
        // giving five rows.
        String[] titles = {"Tone A", "Remote track", "Live stream", "One", "Two"};
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        // The manager saved the expanded list, so the next start loads it without the feed.
        assertEquals(PlaylistStatus.SAVED, Audio550693_PlaylistManager.readStatus(app));
        controller.pause().stop().destroy();
        // The feed now holds only "Other", yet row 4 is still "Two" after relaunch, which shows
        // the saved list was used instead of a new expansion.
        feed = feed("Other");
        launch(null);
        assertEquals("Two", rowTitle(4));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsDriveThePlayer() throws Exception {
        launch(null);
        playRow(1, "Remote track");
        assertEquals("Remote track", text(R.id.track_title));
        // The media info provider gives every source 2000 ms, which the screen shows as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The two 500 ms steps catch the blinking time first hidden and then shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("the paused time blinks", View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(player.get().isPlaying());
        assertEquals("Remote track", player.get().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would do. Seeking to 1000
        // ms moves the player there and shows 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        pump();
        assertEquals(1000, player.get().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        // From row 1, next goes to row 2 (Live stream) and previous returns to row 1, following
        // list order while shuffle is off.
        click(R.id.next);
        await("next", () -> player.get().isPlaying());
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        await("previous", () -> player.get().isPlaying());
        assertEquals("Remote track", text(R.id.track_title));

        // Stop leaves the title empty and shows the play button again.
        assertTrue(screen.onOptionsItemSelected(toolbarItem(R.id.stop)));
        pump();
        assertTrue(player.get().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        launch(null);
        playRow(0, "Tone A");

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        // The first tap selects single-track repeat, as the toast says, and the second moves on to
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

        // The menu choices override the buttons, so the last values set are SEQUENTIAL and
        // ONE_TRACK.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

        // A new screen shows the stored modes and hands them to the list it loads.
        controller.pause().stop().destroy();
        launch(null);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is not prepared automatically here, so onPrepareOptionsMenu is called
        // by hand before the checked states are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
    }

    @Test
    public void shareTellsWhatPlaysOrTheOneTrack() throws Exception {
        launch(null);
        // Before anything plays, the share text holds no track title.
        screen.onOptionsItemSelected(toolbarItem(R.id.share));
        assertEquals("nothing chosen yet", "Listening to Mivorio", sharedText());

        playRow(1, "Remote track");
        screen.onOptionsItemSelected(toolbarItem(R.id.share));
        assertEquals("Listening to Remote track " + TRACK, sharedText());

        // This screen lists album, artist and year in that order.
        AudioItem one = ((TrackListAdapter) list().getAdapter()).getItem(3);
        // Fields are set on the adapter's own item, so the next share built from that row sees
        // them.
        one.album = "Live";
        one.artist = "Band";
        one.year = "2020";
        selectContextItem(3, 4);
        assertEquals("Listening to One (Live, Band, 2020) " + HOST + "One.mp3", sharedText());
        // With the album empty, the text drops it and keeps only artist and year inside the
        // parentheses.
        one.album = "";
        selectContextItem(3, 4);
        assertEquals("Listening to One (Band, 2020) " + HOST + "One.mp3", sharedText());
    }

    @Test
    public void refreshReExpandsTheFeedAndKeepsWhatPlays() throws Exception {
        launch(null);
        playRow(4, "Two");
        // The next /feed.xml request now returns three episodes, so the refresh turns the five
        // rows into six.
        feed = feed("One", "Two", "Three");

        assertTrue(screen.onOptionsItemSelected(toolbarItem(R.id.refresh)));
        // An action view on the refresh item stands for progress while the feed is expanding; it
        // is removed once the list is updated.
        assertNotNull("progress while expanding", toolbarItem(R.id.refresh).getActionView());
        await("the new episode", () -> list().getAdapter().getItemCount() == 6);

        assertNull(toolbarItem(R.id.refresh).getActionView());
        assertEquals("Three", rowTitle(5));
        Playlist playing = player.get().getPlaylist();
        assertEquals(6, playing.size());
        // Index 4 is still "Two", so the new list is handed to the player without moving or
        // stopping the current track.
        assertEquals(4, playing.getCurrentIndex());
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        // The extra names adapter position 3, which is the first episode, "One".
        launch(new Intent(app, Audio550693.class).putExtra("AutoPlayTrack", 3));
        await("auto-play", () -> player.get().isPlaying());
        assertEquals("One", player.get().getCurrentItem().title);
        assertEquals("One", text(R.id.track_title));
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        launch(null);
        playRow(3, "One");

        // recreate() destroys the screen and builds a new one with saved state; the services held
        // by the test are unaffected.
        controller.recreate();
        screen = controller.get();
        await("the list again", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);

        assertEquals("One", text(R.id.track_title));
        assertEquals("One", player.get().getCurrentItem().title);
        Playlist shown = player.get().getPlaylist();
        assertEquals(3, shown.getCurrentIndex());
        // The adapter's row and the player's playlist entry at index 4 must be equal after
        // recreation.
        assertEquals("the list is the player's", shown.getItem(4), ((TrackListAdapter) list().getAdapter()).getItem(4));
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPage() throws Exception {
        launch(null);
        // A count of one makes the status-page request wait, so the progress dialog stays up until
        // the countDown below.
        statusPage = new CountDownLatch(1);
        selectContextItem(2, 6);
        pump();
        assertTrue("dialog 3 while loading", latestDialog() instanceof ProgressDialog && latestDialog().isShowing());

        statusPage.countDown();
        // Once the page is answered, the progress dialog is replaced by the info dialog.
        await("dialog 2", () -> !(latestDialog() instanceof ProgressDialog));
        assertTrue(latestDialog().isShowing());
        assertEquals("Live stream\n\nBand - Song", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        assertEquals("A live stream on the server", dialogText(R.id.description_text));
        // No artist section is shown for a live stream.
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAFileAndOfAnAssetReadsTheirTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // The bitrate is given in bits per second, so 96000 appears as 96 kbps.
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        // The transform turns the asset's descriptor into the key "asset@" plus its offset, so the
        // metadata registered next is found when the screen reads the asset through the same
        // descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("audio/tone_a.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "A");
        // The descriptor is only needed to compute the key, so it is closed before the screen
        // opens its own.
        afd.close();
        launch(null);

        selectContextItem(1, 6);
        await("file info", () -> !(latestDialog() instanceof ProgressDialog));
        assertEquals("Remote track\n\nBand - Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Robolectric prepares a managed dialog only when it creates it, so the shown one goes.
        screen.removeDialog(2);

        selectContextItem(0, 6);
        await("asset info", () -> !(latestDialog() instanceof ProgressDialog));
        assertEquals("Tone A\n\nA", dialogText(R.id.title_text));
        assertEquals("440 Hz, two seconds", dialogText(R.id.description_text));
    }

    @Test
    public void anAssetLookupGoesOnInTheScreenRecreatedWhileItsListLoads() throws Exception {
        launch(null);
        // The tag reader waits, so the lookup is pending when the screen is recreated
        CountDownLatch reader = new CountDownLatch(1);
        // This blocking runnable occupies AsyncTask's serial executor, so any task queued after it
        // cannot run until reader is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                reader.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        selectContextItem(0, 6);
        controller.recreate();
        screen = controller.get();
        // The framework restores the managed progress dialog, which starts the lookup again;
        // Robolectric restores none, so it is shown here
        screen.showDialog(3);
        // Releasing the reader lets the queued lookup run, and its result must reach the recreated
        // screen.
        reader.countDown();
        await("asset info", () -> latestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Tone A", dialogText(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        launch(null);
        statusPage = new CountDownLatch(1);
        selectContextItem(2, 6);
        pump();
        Dialog progress = latestDialog();
        // Cancelling happens while the status page is still held, so the lookup has not finished
        // yet.
        progress.cancel();
        pump();
        assertFalse(progress.isShowing());

        statusPage.countDown();
        // About half a second of pumping after the page is released gives a late result time to
        // show a dialog, if it were going to.
        for (int n = 0; n < 50; n++) {
            pump();
            Thread.sleep(10);
        }
        assertEquals("no info dialog follows", progress, latestDialog());
    }

    @Test
    public void trackInfoThatCannotBeReadShowsTitleAndDescription() throws Exception {
        launch(null);
        ((TrackListAdapter) list().getAdapter()).getItem(0).uri = "audio/missing.ogg";
        selectContextItem(0, 6);
        await("info dialog", () -> !(latestDialog() instanceof ProgressDialog) && latestDialog().isShowing());
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("440 Hz, two seconds", dialogText(R.id.description_text));
        // The section that would hold stream or file details stays hidden when nothing could be
        // read.
        assertNull(dialogText(R.id.shoutcast_text));
    }

    /** The app-op the system's write-settings screen turns on and off. */
    private void allowWriteSettings(int mode) {
        // The mode is set for this app's uid and package, which is what a check of the
        // write-settings op sees.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsATrackAsRingtoneThroughThePermissionFlows() throws Exception {
        // The write-settings op starts out refused, so choosing the ringtone action first has to
        // send the user to the settings screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Uri ringtone = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        // An output stream is registered for media row 1 so that writing the sound to that content
        // URI succeeds in the test.
        shadowOf(app.getContentResolver()).registerOutputStream(ringtone, new ByteArrayOutputStream());
        launch(null);

        selectContextItem(0, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The op is granted before the result arrives, as if the user had switched it on in
        // settings.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // After the settings step, the storage permission is requested next.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Pumping runs the ringtone service started after the grant, which sets the default
        // ringtone and shows the toast.
        pump();

        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("\"Tone A\" is now your ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsOrALiveStreamSetNoSound() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        launch(null);
        selectContextItem(0, 2);
        // The negative button ends the flow without opening settings.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(latestDialog().isShowing());
        assertNull("no settings screen", shadowOf(screen).getNextStartedActivityForResult());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With the op allowed, the flow goes straight to the storage permission request, which is
        // then denied.
        selectContextItem(0, 3);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        pump();

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even with every permission granted, the live stream row is refused with a toast.
        selectContextItem(2, 1);
        pump();
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        // Across the whole test, not one intent ever reached SetRingtoneService.
        for (Intent intent : started) {
            assertFalse(intent.toString(), intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        }
    }

    @Test
    public void downloadsATrackFromTheContextMenuPlaysItAndDeletesIt() throws Exception {
        launch(null);
        // findGroupIndex returns -1 when no menu item has that group.
        assertEquals("an asset has no download items", -1, contextMenu(0).findGroupIndex(11));
        assertEquals("nor has a live stream", -1, contextMenu(2).findGroupIndex(11));

        selectContextItem(1, 11);
        // The cache downloads the track from the local server and then the player starts it.
        await("downloaded and playing", () -> player.get().isPlaying());
        assertEquals("Remote track", player.get().getCurrentItem().title);
        assertEquals("Remote track", text(R.id.track_title));
        File file = new File(cache.get().getItemPath(TRACK));
        assertEquals(20000, file.length());
        assertTrue(cache.get().getItem(TRACK).pinned);

        selectContextItem(1, 19);
        // The deletion runs in the cache service, so the test waits until the file is gone and
        // then checks that the item is no longer pinned.
        await("deleted", () -> !file.exists());
        assertFalse(cache.get().getItem(TRACK).pinned);
    }

    @Test
    public void cacheSyncUnpinsADownloadWhoseFileIsGone() throws Exception {
        launch(null);
        selectContextItem(1, 12);
        await("downloaded", () -> cache.get().isCached(TRACK) && cache.get().getItem(TRACK).pinned);
        // This action downloads only; it does not start playback.
        assertFalse("download only", player.get().isPlaying());

        controller.pause().stop();
        // The file is removed while the screen is stopped, and restarting the screen then triggers
        // the check that unpins the missing download.
        assertTrue(new File(cache.get().getItemPath(TRACK)).delete());
        controller.restart().resume();
        await("unpinned", () -> !cache.get().getItem(TRACK).pinned);
    }
}
