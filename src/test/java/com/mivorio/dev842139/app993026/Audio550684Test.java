/*
 * Drives Audio550684 through a user's actions against real AudioService, AudioCacheService and
 * FileDownloader instances, fed by hand from the intents Robolectric records. Robolectric's fake
 * clock is advanced by settle(), which alternates delivering intents with idling the main looper
 * for 150 ms. await() repeats settle() with real sleeps when work runs on other threads: the local
 * HTTP server, downloads and tag readers. Screens are opened through open(), which keeps earlier
 * screens paused and stopped behind the new one. Rows, context-menu groups and dialogs are then
 * reached through small helpers, and the tests assert on service state, views, dialogs and toasts.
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
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Audio550684 as a user drives it. AudioService and AudioCacheService (with the cache's helper
 * services) run for real from the intents the screen starts and the binders it binds; the remote
 * entries of its arrays come from a server on localhost:8080.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio550684Test {
    /**
     * Package prefix shared by the bind actions, the preferences file name, extras, and the
     * AudioCache helper service names.
     */
    private static final String P = "com.mivorio.dev842139.app993026.";
    private static final String REMOTE = "http://localhost:8080/track1.mp3";
    private static final String STREAM = "http://localhost:8080/stream";
    /** Ten minutes, so no track ends while a test waits on the faked clock. */
    private static final int LENGTH = 600000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lets a held status-page request finish; tearDown() counts it down before stopping the server
     * so no handler thread stays waiting.
     */
    private final CountDownLatch statusPageRelease = new CountDownLatch(1);
    /**
     * Volatile because server handler threads read it.
     */
    private volatile boolean holdStatusPage;
    private HttpServer server;
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private FileDownloader downloader;
    /** Started services that are neither the player nor the cache (SetRingtoneService). */
    private final List<Intent> otherStarts = new ArrayList<>();
    private ActivityController<Audio550684> controller;
    private Audio550684 screen;
    /**
     * Incremented on each delivered start so every onStartCommand gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Assets are told apart by their offset, so each tone has its own media and tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Both tones last ten minutes and take 100 ms to prepare, which settle() runs past.
        for (String asset : new String[] {"audio/tone_a.ogg", "audio/tone_b.ogg"}) {
            ShadowMediaPlayer.addMediaInfo(asset(asset), new MediaInfo(LENGTH, 100));
        }
        // The stream gets media info, but REMOTE does not, so only its downloaded file can be
        // played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(LENGTH, 100));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startServer();

        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Each binder is registered for an intent carrying that service's start action and
        // component; a bind intent from the screen must match both.
        bindable(player.get(), P + "audio.action.START");
        bindable(cache.get(), P + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // Released first so a handler blocked on the status page can return before the server
        // stops.
        statusPageRelease.countDown();
        server.stop(0);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        player.destroy();
        cache.destroy();
        if (downloader != null) {
            downloader.onDestroy();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** The binder the screen gets for its bind intent of that service. */
    private void bindable(Service service, String action) {
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(name);
        // With the transform set in setUp() the source is keyed by its start offset, so it equals
        // the key the player gets when the screen opens the same asset.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return source;
    }

    /** Port 8080 may still be held by another test run for a moment, so binding is retried. */
    private void startServer() throws Exception {
        for (int n = 0; server == null; n++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            } catch (BindException e) {
                // At 100 ms per attempt, 301 failed binds give up after about thirty seconds.
                if (n > 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // A thread pool lets a held /7.html request wait without blocking the track download or
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/7.html")) {
                try {
                    if (holdStatusPage) {
                        // The wait is capped at ten seconds, so a held request always ends.
                        statusPageRelease.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The track-info tests read 3 and 2 listeners, a peak of 12, 128 kbps and the song
                // "Artist - Song" out of these fields.
                body = "<html><body>3,1,12,100,2,128,Artist - Song</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
            } else if (path.equals("/track1.mp3")) {
                body = new byte[20000];
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            // Unknown paths get a 404, and -1 sends it with no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * Delivers the intents started so far to the player, the cache and its downloader. The cache's
     * loader and saver are left out: no test needs a cache file, and their late broadcasts would
     * reach the next test through the shared LocalBroadcastManager.
     */
    private void runServices() throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The player and cache controllers are reused, so state kept by one start is seen
                // by the next.
                player.withIntent(i).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(i).startCommand(0, ++startId);
            } else if (name.equals(FileDownloader.class.getName())) {
                // One downloader is created on first use and kept for every later intent;
                // tearDown() destroys it.
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create().get();
                }
                downloader.onStartCommand(i, 0, ++startId);
            } else if (!name.startsWith(P + "AudioCache")) {
                otherStarts.add(i);
            }
        }
    }

    /** Runs the services and the main looper past the player's preparation delay. */
    private void settle() throws Exception {
        // Three rounds give 450 ms of fake time; intents are delivered before each idle because
        // looper tasks can start more.
        for (int n = 0; n < 3; n++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
    }

    /** For work on other threads: the downloader, the tag readers and the status page. */
    private void await(BooleanSupplier condition) throws Exception {
        // Each round adds 450 ms of fake time and 10 ms of real sleep, so other threads can finish
        // between checks.
        for (int n = 0; n < 1000; n++) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** A new screen; one already open goes to the back stack behind it, as on a device. */
    private void open(Intent intent) throws Exception {
        ActivityController<Audio550684> previous = controller;
        // The new screen is set up before the previous one is paused and stopped; the previous one
        // is never destroyed, so it stays bound as a back-stack screen would.
        controller = Robolectric.buildActivity(Audio550684.class, intent).setup();
        screen = controller.get();
        if (previous != null) {
            previous.pause().stop();
        }
        settle();
    }

    private void open() throws Exception {
        open(new Intent(app, Audio550684.class));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list makes view holders only once it is measured and laid out, so this is done
        // before each lookup.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    /** An empty context menu of the kind the framework builds for a long press. */
    private ContextMenu newMenu() throws Exception {
        // The builder is created by reflection from its class name with the screen as its context.
        return (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
    }

    /** The long-press menu of a row, as the framework builds it for the row's listener. */
    private MenuItem contextItem(int position, int group) throws Exception {
        // Returns the first item in the group, or null when the row offers no such entry; the
        // download test checks that null.
        ContextMenu menu = newMenu();
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int position, int group) throws Exception {
        // The screen must report the item as handled; settle() then runs whatever it started.
        assertTrue(screen.onContextItemSelected(contextItem(position, group)));
        settle();
    }

    private void menu(int id) throws Exception {
        // Clicks the options-menu item by id.
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /**
     * The screen's dialog of that id while it shows. Robolectric's removeDialog forgets a dialog
     * without dismissing it, so a removed dialog counts as closed.
     */
    private Dialog dialog(int id) {
        Dialog dialog = shadowOf(screen).getDialogById(id);
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private String trackInfo(int id) {
        // Dialog 2 is the track-info dialog; it must be showing or this fails.
        return ((TextView) dialog(2).findViewById(id)).getText().toString();
    }

    // ---- List, controls, modes, share, auto-play, recreation ----

    @Test
    public void theListShowsTheArraysAndATapPlaysTheTrack() throws Exception {
        open();
        // Four entries from the screen's arrays; position 2 is the remote track, and nothing plays
        // yet.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote track", ((TextView) row(2).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));

        // Tapping row 1 plays Tone B; the total time 600000 ms is 600 s, shown as "10:00".
        row(1).performClick();
        settle();

        assertEquals(AudioService.State.Playing, player.get().getState());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("10:00", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // The playing row shows its state marker.
        assertTrue(row(1).findViewById(R.id.track_row_state).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theControlsDriveThePlayerAndTheViewsFollowIt() throws Exception {
        open();
        // Play with no track chosen starts the first entry, Tone A.
        click(R.id.play);
        assertEquals("Tone A", text(R.id.track_title));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player.get().getState());
        assertTrue(visible(R.id.play));
        // The paused time blinks every half second.
        boolean shown = visible(R.id.time_current);
        // After 500 ms of fake time the paused time's visibility has flipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(!shown, visible(R.id.time_current));

        click(R.id.play);
        assertTrue(visible(R.id.time_current));
        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user change to 5000 seeks the player to 5000 ms, shown as "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        settle();
        assertTrue(player.get().getCurrentPosition() >= 5000);
        assertEquals("0:05", text(R.id.time_current));

        // Stopping resets the time to 0:00 and shows play again.
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, player.get().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        open();
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);

        // One tap on the repeat indicator chooses ONE_TRACK; it is saved to preferences and passed
        // to the player.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // A new screen's menu shows the kept mode.
        open();
        // An options menu is inflated and prepared by hand, so the check items reflect the saved
        // repeat mode.
        Menu options = newMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatPlaysAndOneTrack() throws Exception {
        open();
        row(0).performClick();
        settle();
        // The share menu sends what plays; sharing a row through context group 4 also adds the
        // remote track's URL.
        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

        select(2, 4);
        assertEquals("Listening to Remote track " + REMOTE, shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        // The AutoPlayTrack extra 1 plays Tone B as soon as the screen opens.
        open(new Intent(app, Audio550684.class).putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.State.Playing, player.get().getState());
        assertEquals("Tone B", player.get().getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));

        // Stopped, then recreated: the extra played once and does not play again
        menu(R.id.stop);
        // Recreated after stop, the screen must not play the extra's track again.
        controller.recreate();
        screen = controller.get();
        settle();
        assertEquals(AudioService.State.Stopped, player.get().getState());
    }

    @Test
    public void aRecreatedScreenShowsThePausedTrackAndTheOpenTrackInfo() throws Exception {
        open();
        row(1).performClick();
        settle();
        click(R.id.pause);
        // Gives tone_a a title tag, so its info title reads as the entry title, a blank line, and
        // the tag.
        ShadowMediaMetadataRetriever.addMetadata(asset("audio/tone_a.ogg"), MediaMetadataRetriever.METADATA_KEY_TITLE, "A");
        select(0, 6);
        await(() -> dialog(2) != null);

        controller.recreate();
        screen = controller.get();
        settle();

        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(visible(R.id.play));
        assertTrue(row(1).findViewById(R.id.track_row_state).getVisibility() == View.VISIBLE);
        // Robolectric does not re-show managed dialogs; the new screen holds what dialog 2 shows.
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone A\n\nA", screen.trackInfoTitle);
    }

    // ---- Track info ----

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPage() throws Exception {
        open();
        // Row 3 is the live stream; its info reads the /7.html status page and closes progress
        // dialog 3.
        select(3, 6);
        await(() -> dialog(2) != null);
        assertNull(dialog(3));
        assertEquals("Live stream\n\nArtist - Song", trackInfo(R.id.title_text));
        String stream = trackInfo(R.id.shoutcast_text);
        assertTrue(stream, stream.startsWith("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 12"));
        assertTrue(stream, stream.endsWith("Bitrate: 128 kbps"));
        assertEquals("A live stream on the server", trackInfo(R.id.description_text));
        // The artist heading is hidden for the stream.
        assertEquals(View.GONE, dialog(2).findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetAndOfAFileReadsTheirTags() throws Exception {
        DataSource toneA = asset("audio/tone_a.ogg");
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        // A bitrate tag of 96000 is shown as 96000 / 1000 = 96 kbps.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        open();

        select(0, 6);
        await(() -> dialog(2) != null);
        assertNull(dialog(3));
        // The artist and title tags are joined as "artist - title" beneath the entry title.
        assertEquals("Tone A\n\nMivorio - Tone A", trackInfo(R.id.title_text));
        ((AlertDialog) dialog(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(dialog(2));

        // Robolectric prepares a dialog only when it creates it, so the file's opens on a new screen.
        open();
        select(2, 6);
        await(() -> dialog(2) != null);
        assertEquals("Remote track", trackInfo(R.id.title_text));
        assertTrue(trackInfo(R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
    }

    @Test
    public void trackInfoFailuresCloseTheProgressAndSaySo() throws Exception {
        // Reading REMOTE's tags throws, which must give the failure toast and leave no dialog
        // open.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException("unreadable"));
        open();

        // tone_b has no tags
        select(1, 6);
        // Tone B has no tags, which gives the "not available" toast instead of a dialog.
        await(() -> "Track info is not available".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialog(3));

        select(2, 6);
        await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialog(3));
        assertNull(dialog(2));
    }

    @Test
    public void cancellingTheProgressCancelsTheLoad() throws Exception {
        // The status page is held, so progress dialog 3 is still showing when it is cancelled.
        holdStatusPage = true;
        open();
        select(3, 6);
        Dialog progress = dialog(3);
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        statusPageRelease.countDown();
        // Long enough for the held page to arrive; a load that was not cancelled shows dialog 2.
        for (int n = 0; n < 50; n++) {
            settle();
            Thread.sleep(20);
        }
        // The screen never created dialog 2, so the cancelled load showed nothing.
        assertNull(shadowOf(screen).getDialogById(2));
    }

    // ---- Ringtones ----

    @Test
    public void setsAnAssetAsRingtoneWithThePermissionsGranted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Context group 1 sets row 0 as the ringtone; the screen starts SetRingtoneService, which
        // runnServices() keeps in otherStarts.
        select(0, 1);

        Intent intent = otherStarts.get(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The intent service is run on this thread, and the looper is then idled so its toast
        // appears.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"Tone A\" is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusedPermissionsSetNothing() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is refused at first, so group 3 must ask for it before anything
        // else.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        select(0, 3);

        // Write settings first: the rationale, then the system screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result arrives, so the screen goes on to request storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then storage, which the user refuses.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Storage is refused with request code 3, so SetRingtoneService is never started.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertTrue(otherStarts.isEmpty());
    }

    // ---- Downloads ----

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCache() throws Exception {
        open();
        // The cache path is known before the download, so media info can be registered for the
        // file it will write.
        String path = AudioCacheService.getCache("audio_cache.dat").createPath(REMOTE);
        // Only the downloaded file has media: streaming REMOTE would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(LENGTH, 100));

        // Group 11 downloads the remote track and then plays it from the file.
        select(2, 11);
        await(() -> player.get().isPlaying());

        assertTrue(new File(path).exists());
        assertEquals("Remote track", text(R.id.track_title));
        assertFalse(player.get().isStreaming());
        // A screen opened meanwhile (e.g. from the notification) marks it as playing from the file.
        open();
        // The new screen binds the cache and marks the item as playing.
        await(() -> cache.get().getItem(REMOTE).status == CacheItem.Status.PLAYING);

        // Played to 0:45 and left, it goes on there; rewound while another track plays, at 0.
        player.get().seekTo(45000);
        settle();
        row(0).performClick();
        settle();
        row(2).performClick();
        await(() -> player.get().isPlaying());
        assertTrue(player.get().getCurrentPosition() >= 45000);
        row(0).performClick();
        settle();
        // Group 18 rewinds the track while Tone A plays, so its next play starts before 45 s.
        select(2, 18);
        row(2).performClick();
        await(() -> player.get().isPlaying());
        assertTrue(player.get().getCurrentPosition() < 45000);
    }

    @Test
    public void downloadsAreOfferedForRemoteFilesAndCanBeDeleted() throws Exception {
        open();
        // Download entries are offered only for the remote row: not for asset row 0 or stream row
        // 3, and all eight groups for row 2.
        assertNull(contextItem(0, 12));
        assertNull(contextItem(3, 12));
        for (int group : new int[] {11, 12, 13, 14, 16, 17, 18, 19}) {
            assertNotNull(contextItem(2, group));
        }

        // Group 12 downloads without playing.
        select(2, 12);
        await(() -> cache.get().isCached(REMOTE));
        File file = new File(cache.get().getItemPath(REMOTE));
        assertTrue(file.exists());
        assertFalse(player.get().isPlaying());

        // Group 19 deletes the cached file.
        select(2, 19);
        await(() -> !cache.get().isCached(REMOTE));
        assertFalse(file.exists());
    }
}
