/*
 * Drives the Audio550702 screen as a user would, through taps, menus, context menus and dialogs,
 * and checks the views, the player, the download cache, the preferences and the started intents.
 * setUp starts a local HTTP server for the feed, the status page and mp3 bodies. It registers
 * playback info with ShadowMediaPlayer for every source the list can play, and it wires the player
 * and cache services for binding; tearDown undoes all of this. The await helper is the pump every
 * test relies on: it hands started-service intents to one ServiceController per class and advances
 * the main looper in 10 ms steps until a condition holds.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Audio550702 as a user drives it. Its list comes through Audio550702_PlaylistManager: loaded from
 * its file, or expanded from the arrays with the feed that a local server serves on
 * localhost:8080, as are the stream's /7.html and the remote track. The player and the download
 * cache are the real services, started and bound through the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio550702Test {
    /**
     * Package prefix, joined with class names to build the preferences file name and the ringtone
     * service's extra keys.
     */
    private static final String P = "com.mivorio.dev842139.app993026.";
    /**
     * Base of every URL the server answers; the media info registered in setUp is keyed on these
     * same strings, so they must match exactly.
     */
    private static final String HOST = "http://localhost:8080/";
    /**
     * Any path ending in .mp3 gets a body of 20000 zero bytes from the server.
     */
    private static final String REMOTE = HOST + "track1.mp3";
    private static final String EPISODE = HOST + "one.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a bind to the port succeeds, which is what ends the retry loop in setUp.
     */
    private HttpServer server;
    /**
     * RSS item fragments that the server puts inside the feed's channel. It is volatile because
     * handler threads read it while a test replaces it to change what a refresh finds.
     */
    private volatile String episodes = item("One", EPISODE);
    /**
     * Body of /7.html; the track info test expects 3 listeners (2 unique), peak 12, maximum 100,
     * 128 kbps and the song "Artist - Song" from this line.
     */
    private volatile String status = "<html><body>3,1,12,100,2,128,Artist - Song</body></html>";
    /**
     * Counts /7.html requests, so a test can wait for one to arrive and later check that no second
     * one was made.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * When set, the status handler blocks on this latch for up to 10 s before answering, which
     * keeps the progress dialog up while a test cancels it.
     */
    private volatile CountDownLatch statusRelease;
    /**
     * One controller per service class name, so every start command reaches the same instance that
     * setUp wired for binding; all of them are destroyed in tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents for SetRingtoneService, recorded by await instead of being run.
     */
    private final List<Intent> ringtoneStarts = new ArrayList<>();
    /**
     * Stays null in a test that never opens the screen, which tearDown checks before destroying
     * it.
     */
    private ActivityController<Audio550702> controller;
    private Audio550702 screen;
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Incremented for each forwarded start, so every startCommand gets a new id.
     */
    private int startId;

    /**
     * One RSS item with a title, a description of "Episode " plus the title, and an audio
     * enclosure; item("One", EPISODE) yields the "Episode One" description the first test checks.
     */
    private static String item(String title, String url) {
        return "<item><title>" + title + "</title><description>Episode " + title + "</description>"
                + "<enclosure url=\"" + url + "\" type=\"audio/mpeg\"/></item>";
    }

    /** (Other test runs on this machine may hold the port a while.) */
    @Before
    public void setUp() throws Exception {
        // Two-minute deadline for getting the port.
        long end = System.currentTimeMillis() + 120000;
        // Retries the bind every 500 ms while the port is taken; once past the deadline the
        // BindException propagates and the test fails.
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
        // A cached pool, so a status request blocked on statusRelease does not hold up the feed or
        // mp3 requests behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        // A single context for every path; the handler chooses the response by path.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Default body of zero bytes, kept for any path ending in .mp3.
            byte[] body = new byte[20000];
            if (path.equals("/feed.xml")) {
                body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>" + episodes
                        + "</channel></rss>").getBytes("UTF-8");
            } else if (path.equals("/7.html")) {
                // Counted before blocking, so a test can see the request has arrived while its
                // answer is still held back.
                statusRequests.incrementAndGet();
                try {
                    // The await result is ignored, so after 10 s the page is served anyway.
                    if (statusRelease != null) statusRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                body = status.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
            } else if (!path.endsWith(".mp3")) {
                body = null;
            }
            // A length of -1 tells HttpExchange that no body follows, which is what the 404 needs.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            // Write errors are ignored, for example when the client has already dropped the
            // connection after a cancel.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();

        // Maps a descriptor to "asset@" plus its offset. The key built below from the asset's
        // descriptor then depends only on the offset, so it is the same key whenever that asset is
        // opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opened only to learn where tone_b.ogg starts inside the APK's assets.
        AssetFileDescriptor afd = app.getAssets().openFd("audio/tone_b.ogg");
        // 10000 ms long with a 100 ms preparation delay; the 10000 is why the total time reads
        // "0:10".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new MediaInfo(10000, 100));
        afd.close();
        // The same length for the live stream, the remote track and the episode, so each can be
        // prepared and played.
        for (String uri : new String[] {HOST + "stream", REMOTE, EPISODE}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(10000, 100));
        }
        // Reports external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The screen binds the player with its START (or PLAY) intent and the cache with a plain one.
        player = (AudioService) service(AudioService.class.getName()).get();
        // Built through the same map as the player, so the instance the tests inspect is the one
        // the screen binds and the one await starts.
        cache = (AudioCacheService) service(AudioCacheService.class.getName()).get();
        // Any bind to the player component gets this player's binder, whatever the intent's
        // action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // The cache's binder is returned for a bind with exactly this plain intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache.onBind(cacheIntent));
    }

    /**
     * Releases a held status request first, so no handler thread stays blocked. It then clears the
     * current playlist and the registered cache through their static calls, so the next test
     * starts from neither.
     */
    @After
    public void tearDown() {
        if (statusRelease != null) statusRelease.countDown();
        if (server != null) server.stop(0);
        Audio550702_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The screen is destroyed before the services it binds.
        if (controller != null) controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
    }

    /**
     * Builds and creates a service controller the first time its class is named, and returns the
     * same controller afterwards.
     */
    private ServiceController<? extends Service> service(String name) throws Exception {
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            services.put(name, service);
        }
        return service;
    }

    /**
     * Runs what the screen and the services started (the ringtone service only records its
     * intent) and 10 ms of the main looper at a time, until the condition holds.
     */
    private void await(BooleanSupplier condition) throws Exception {
        // At most 1000 rounds, each running 10 ms of looper time and sleeping 5 ms of real time;
        // the test fails if the condition never holds.
        for (int n = 0; n < 1000; n++) {
            Intent started;
            // Drains every service start queued so far before running the looper.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                // The ringtone service is never run; tests inspect its recorded intents instead.
                if (name.equals(SetRingtoneService.class.getName())) {
                    ringtoneStarts.add(started);
                } else if (started.getAction() != null || !name.equals(AudioCacheService.class.getName())) {
                    // (Robolectric lists the cache's bind intent, which has no action, as started too.)
                    service(name).withIntent(started).startCommand(0, ++startId);
                }
            }
            // Advances the looper clock by 10 ms and runs the messages that come due, such as the
            // screen's once-a-second time updates.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            // Gives the server and background threads real time between rounds.
            Thread.sleep(5);
        }
        fail("timed out");
    }

    /**
     * Opens the screen with no saved list, so the manager expands the arrays, the feed entry into
     * its episodes: live stream, Tone B (asset), remote track, episode One.
     */
    private void open(Intent intent) throws Exception {
        // setup() takes the screen through create, start, resume and visible.
        controller = Robolectric.buildActivity(Audio550702.class, intent).setup();
        screen = controller.get();
        // The list fills asynchronously once the manager has a playlist, so this waits for the
        // first row.
        await(() -> rows() > 0);
    }

    private void open() throws Exception {
        open(new Intent(app, Audio550702.class));
    }

    /**
     * A saved list instead, fresh so that the manager loads it: the remote track carries album,
     * artist and year, and the last entry is an asset that is not there.
     */
    private void openSaved() throws Exception {
        // The name is set again on the builder after construction.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio550702/playlist_4", "Radio");
        builder.name = "Audio550702/playlist_4";
        // Parallel arrays of URI, title, description and type, one entry per track; the last entry
        // is an asset with an empty description.
        Playlist saved = builder.addTracks(new String[] {HOST + "stream", "audio/tone_b.ogg", REMOTE, "audio/missing.ogg"},
                new String[] {"Live stream", "Tone B", "Remote track", "Missing"}, new String[] {"Live", "Tone", "Remote", ""},
                new String[] {"stream", "asset", "file", "asset"}).build();
        // Only the remote track gets album, artist and year, which the share text shows as
        // "(Album, Artist, 2001)".
        saved.getItem(2).album = "Album";
        saved.getItem(2).artist = "Artist";
        saved.getItem(2).year = "2001";
        // Saved under the file name the first test waits for, so that opening the screen loads
        // this list.
        new Playlist.PlaylistFile(saved).save(app, "Audio550702_playlist.json");
        open();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private int rows() {
        // Zero while the list or its adapter is not there yet, so it is safe to poll from await.
        return list() != null && list().getAdapter() != null ? list().getAdapter().getItemCount() : 0;
    }

    private AudioItem track(int index) {
        return ((TrackListAdapter) list().getAdapter()).getItem(index);
    }

    /**
     * Measures and lays out the recycler at 1080 by 1920 so that it binds view holders; the row
     * asked for must fall within that area.
     */
    private View row(int index) {
        list().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 1080, 1920);
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // A condition that is true at once runs a single await round: pending service starts plus
        // 10 ms of the looper.
        await(() -> true);
    }

    /** The entry with that title of the context menu a long press on the row opens, or null. */
    private MenuItem contextMenuItem(int index, int title) {
        // A fresh menu that the row fills the way a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their displayed title.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) return menu.getItem(i);
        }
        return null;
    }

    private void contextItem(int index, int title) {
        // The screen must report the item as handled.
        assertTrue(screen.onContextItemSelected(contextMenuItem(index, title)));
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Dialog 2 on audio_track_info, once shown. */
    private Dialog trackInfo() throws Exception {
        // Waits for a support AlertDialog; the progress dialog is an android.app.ProgressDialog
        // and so does not match.
        await(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        return dialog();
    }

    /**
     * Closes dialog 2 and drops it: Robolectric's showDialog prepares a managed dialog only when
     * it creates it, where Android prepares it on every showing.
     */
    private void close(Dialog info) {
        info.dismiss();
        // Without the removal, the next showDialog(2) would reuse the prepared dialog and show
        // stale track details.
        screen.removeDialog(2);
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Null when the view is not visible, so an assertNull on it checks that the field is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shareText() {
        // The share intent is the next activity started, with the text in EXTRA_TEXT.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listIsExpandedFromTheFeedThroughItsManagerAndRefreshReExpandsIt() throws Exception {
        // With no saved list, the four rows are the stream, Tone B, the remote track and the
        // episode from the feed.
        open();
        assertEquals(4, rows());
        assertEquals("Live stream", track(0).title);
        assertEquals("Tone B", track(1).title);
        assertEquals(EPISODE, track(3).uri);
        assertEquals("Episode One", track(3).description);
        // After expanding, the manager writes the list to its file.
        await(() -> app.getFileStreamPath("Audio550702_playlist.json").exists());

        // The feed now has a second episode, so a refresh should give five rows.
        episodes = item("One", EPISODE) + item("Two", HOST + "two.mp3");
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, the menu item shows an action view as a spinner; it is gone once
        // the list has five rows.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        await(() -> rows() == 5);
        assertEquals("Two", track(4).title);
        assertNull(MenuItemCompat.getActionView(refresh));

        // An unreadable feed leaves the list as it was, and stops the spinner.
        server.removeContext("/");
        // With no context left on the server, every request is answered with a 404, so the feed
        // cannot be read.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> MenuItemCompat.getActionView(refresh) == null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio550702_PlaylistManager.readStatus(screen));
        assertEquals(5, rows());
    }

    @Test
    public void aTapPlaysAndTheControlsDriveThePlayerWhileTheViewsFollowItsBroadcasts() throws Exception {
        open();
        // Row 1 is the Tone B asset; its 10000 ms length shows as "0:10".
        row(1).performClick();
        await(() -> player.isPlaying() && "Tone B".equals(text(R.id.track_title)));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Simulates a user drag to 3000 ms: the label changes at once and the player seeks
        // afterwards.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        await(() -> player.getCurrentPosition() >= 3000);
        // The time follows the player each second.
        await(() -> text(R.id.time_current).compareTo("0:04") >= 0);

        // While paused, the current time blinks: it goes invisible and then visible again.
        click(R.id.pause);
        await(() -> player.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        View time = screen.findViewById(R.id.time_current);
        await(() -> time.getVisibility() == View.INVISIBLE);
        await(() -> time.getVisibility() == View.VISIBLE);

        click(R.id.play);
        await(() -> player.isPlaying());
        // Next moves from row 1 to row 2, the remote track; prev returns to Tone B.
        click(R.id.next);
        await(() -> player.isPlaying() && "Remote track".equals(text(R.id.track_title)));
        click(R.id.prev);
        await(() -> player.isPlaying() && "Tone B".equals(player.getCurrentItem().title));
        // Stopping clears the title and shows the play button again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> player.isStopped() && "".equals(text(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptInPreferences() throws Exception {
        open();
        row(1).performClick();
        await(() -> player.isPlaying());
        // The preferences file is named from the package prefix and "AudioActivity".
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);

        // The shuffle button stores SHUFFLE, sets it on the player and confirms with a toast.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Three taps on repeat go from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

        // The menu items store their modes too, here ONE_TRACK and SEQUENTIAL.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        // A new screen takes the stored modes for its list and checks them in its menu.
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Called directly so the checked states are computed from the stored modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareTellsWhatPlaysOrDescribesATrackAsTitleAlbumArtistYear() throws Exception {
        openSaved();
        // Sharing from the context menu names the track, its album, artist and year in brackets,
        // and its URI.
        contextItem(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track (Album, Artist, 2001) " + REMOTE, shareText());
        // The asset has no album, artist or year, and no URI is appended.
        contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone B", shareText());

        // With nothing playing and no current track, the app is named.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), shareText());
        // Once the remote track is prepared, the menu share names it with its URI but no brackets.
        row(2).performClick();
        await(() -> player.isPrepared());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote track " + REMOTE, shareText());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        // The extra gives a row index; 2 is the remote track, which starts playing on its own.
        open(new Intent(app, Audio550702.class).putExtra("AutoPlayTrack", 2));
        await(() -> player.isPlaying());
        assertEquals(REMOTE, player.getCurrentItem().uri);
    }

    @Test
    public void theScreenSurvivesRecreationWithWhatPlaysAndTheTrackInfoShown() throws Exception {
        openSaved();
        row(1).performClick();
        await(() -> player.isPlaying() && "Tone B".equals(text(R.id.track_title)));
        // Opens dialog 2 for Tone B before the recreation.
        contextItem(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone B", shown(trackInfo(), R.id.title_text));

        // The player and the dialog state must come back on the new instance.
        controller.recreate();
        screen = controller.get();
        await(() -> rows() == 4 && "Tone B".equals(text(R.id.track_title)));
        // (Robolectric's recreation stops the app's only activity, so the app pauses the player.)
        assertEquals(player.isPlaying(), screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // The row of the current track shows its state indicator.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_state).getVisibility());
        // The track info dialog is shown again after recreation, with its description.
        Dialog info = trackInfo();
        assertEquals("Tone B", shown(info, R.id.title_text));
        assertEquals("Tone", shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamReadsItsStatusPageUnlessCancelledOrAlreadyFoundMissing() throws Exception {
        open();
        // Holds the status page back so the progress dialog stays up.
        statusRelease = new CountDownLatch(1);
        contextItem(0, R.string.audio_context_menu_track_info);
        await(() -> statusRequests.get() == 1);
        Dialog progress = dialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Cancelling the progress dialog must remove dialog 3 and drop the answer that arrives
        // later.
        progress.cancel();
        await(() -> shadowOf(screen).getDialogById(3) == null);
        statusRelease.countDown();
        statusRelease = null;
        // Fifty rounds after the release give the late answer time to arrive; dialog 2 must still
        // not be shown.
        for (int i = 0; i < 50; i++) await(() -> true);
        assertNull(shadowOf(screen).getDialogById(2));

        // Without the latch the page is answered at once; the song joins the title after a blank
        // line, and the status lines fill the Shoutcast field.
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Live stream\n\nArtist - Song", shown(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 12\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
        // The live stream has no artist field.
        assertNull(shown(info, R.id.artist_text));
        assertEquals("A live stream on the server", shown(info, R.id.description_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK button closes the dialog and clears the screen's showingTrackInfo flag.
        await(() -> !info.isShowing() && !screen.showingTrackInfo);
        close(info);

        // A server that gives no status page leaves the title alone, and is not asked again.
        status = "<html><body>Not a Shoutcast server</body></html>";
        // A page without the status line leaves the title unchanged and hides the Shoutcast field.
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog plain = trackInfo();
        assertEquals("Live stream", shown(plain, R.id.title_text));
        assertNull(shown(plain, R.id.shoutcast_text));
        // Opening the dialog again must not request the page a second time.
        int asked = statusRequests.get();
        close(plain);
        contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Live stream", shown(trackInfo(), R.id.title_text));
        assertEquals(asked, statusRequests.get());
    }

    @Test
    public void trackInfoOfAFileOrAnAssetShowsItsTagsThroughTheTrackInfoListener() throws Exception {
        openSaved();
        // Tags are registered for the remote URI, which the retriever reads for the track.
        DataSource remote = DataSource.toDataSource(REMOTE);
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The tags replace the saved title, album, artist and year.
        contextItem(2, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals("Tagged", shown(info, R.id.title_text));
        assertEquals("Band", shown(info, R.id.artist_text));
        assertEquals("Record", shown(info, R.id.album_text));
        assertEquals("1999", shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
        close(info);

        // An asset without tags keeps the track's own title.
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog asset = trackInfo();
        assertEquals("Tone B", shown(asset, R.id.title_text));
        assertNull(shown(asset, R.id.artist_text));
        close(asset);

        // An asset that can't be opened removes the progress dialog with a message.
        contextItem(3, R.string.audio_context_menu_track_info);
        await(() -> shadowOf(screen).getDialogById(3) == null);
        assertEquals(screen.getString(R.string.error_could_not_open_file2, "audio/missing.ogg"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void anAssetIsSetAsAlarmSoundWithThePermissionsGrantedButALiveStreamIsNot() throws Exception {
        openSaved();
        // With the storage permission already granted, no request is made and the ringtone service
        // is started.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(1, R.string.audio_context_menu_alarm_sound);
        await(() -> !ringtoneStarts.isEmpty());
        Intent set = ringtoneStarts.get(0);
        // The service intent carries the track and the alarm ringtone type as extras.
        assertEquals("Tone B", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        // A live stream is refused with a toast, and no second start is recorded.
        contextItem(0, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ringtoneStarts.size());
    }

    @Test
    public void aTrackIsDownloadedFromTheContextMenuPlayedAndDeleted() throws Exception {
        // The stream and the asset rows offer no download entry.
        open();
        assertNull(contextMenuItem(0, R.string.audio_context_menu_download));
        assertNull(contextMenuItem(1, R.string.audio_context_menu_download));

        contextItem(2, R.string.audio_context_menu_download_and_play);
        // Where the cache stores the remote track.
        String path = cache.getItemPath(REMOTE);
        // (for a player that plays the downloaded file from the cache)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(10000, 100));
        // The player plays the downloaded file from the cache path, and the download stays pinned
        // while in use.
        await(() -> player.isPlaying());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertTrue(new File(path).exists());
        assertTrue(cache.getItem(REMOTE).pinned);

        // A plain download of the episode, row 3, ends with the item DOWNLOADED.
        contextItem(3, R.string.audio_context_menu_download);
        await(() -> cache.getItem(EPISODE).status == CacheItem.Status.DOWNLOADED);

        // Deleting the download removes its file and unpins it.
        contextItem(2, R.string.audio_context_menu_delete_download);
        await(() -> !new File(path).exists());
        assertFalse(cache.getItem(REMOTE).pinned);

        // Reloading the list unpins a download whose file has gone.
        assertTrue(new File(cache.getItemPath(EPISODE)).delete());
        // Refreshing reloads the list, which unpins the episode whose file was deleted by hand.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> !cache.getItem(EPISODE).pinned);
    }

    @Test
    public void noSoundIsSetWhenStorageOrSettingsPermissionIsRefused() throws Exception {
        openSaved();
        contextItem(1, R.string.audio_context_menu_notification_sound);
        // The notification sound first asks for the storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A refusal is answered, and the ringtone service must not start.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        // Without the right to change settings, the screen asks for it first.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Storage is granted this time, but the settings right is refused through app ops.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's OK opens the system screen for the write-settings right, for this package.
        await(() -> true);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // Cancelling that screen ends the request, and no ringtone start is recorded in the whole
        // test.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        await(() -> true);
        assertTrue(ringtoneStarts.isEmpty());
    }
}
