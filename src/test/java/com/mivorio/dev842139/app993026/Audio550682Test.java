/*
 * Checks the path from the home screen into Audio550682: the list fills from a local feed server,
 * a tapped row plays in AudioService, and a context-menu entry shows that track's tags in a
 * dialog. The real AudioService and AudioCacheService are driven by feeding them the intents that
 * Robolectric records as started, through pump(). Binders are registered up front so the screen's
 * bind calls reach the same service instances. The test waits on the real HTTP server's threads
 * with await(), which alternates pump() with short sleeps. tearDown() closes the screen before
 * destroying services, and resets static state so later tests start clean.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Audio550682 opened from the home screen: its list (the feed expanded by its manager from
 * localhost:8080), a tapped track playing in AudioService, and the track's tags shown through its
 * AudioTrackInfo helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio550682Test {

    /**
     * URL of the list entry at adapter position 1 ("Remote track"); the fake tags are keyed by it,
     * and the info dialog shows it as the address.
     */
    private static final String TRACK = "http://localhost:8080/track1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Created once per test instance, so every intent delivered by pump() reaches this one
     * AudioService, the same one whose binder the screen binds to.
     */
    private final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    private final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    /**
     * Services other than the player, the cache and the playlist manager, created on first start
     * and keyed by class name; tearDown() destroys them.
     */
    private final Map<String, Service> services = new HashMap<>();
    private ActivityController<Audio550682> controller;

    @After
    public void tearDown() {
        try {
            if (controller != null) {
                // The screen is closed before the services are destroyed, and pump() then delivers
                // whatever it started while closing.
                controller.pause().stop().destroy();
                pump();
            }
            services.values().forEach(Service::onDestroy);
            player.destroy();
            cache.destroy();
        } finally {
            // Runs even if destroying a service throws, so port 8080 is always released for the
            // next test.
            if (server != null) {
                server.stop(0);
            }
            // Static state outlives the test instance in the same process, so the current playlist
            // and the cache registered under this file name are reset.
            Audio550682_PlaylistManager.setCurrentPlaylist(null);
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    /** Runs the intents started so far through their services until none is left. */
    private void pump() {
        Intent intent;
        do {
            // Each recorded start intent is routed by its component class name to the matching
            // service.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    player.withIntent(intent).startCommand(0, 1);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    if (intent.getAction() != null) { // a bindService intent is listed too
                        cache.withIntent(intent).startCommand(0, 1);
                    }
                } else if (name.equals(Audio550682_PlaylistManager.class.getName())) {
                    // Audio550682_PlaylistManager is run as an IntentService, with handleIntent()
                    // called directly on this thread so its work is done before the loop goes on.
                    Robolectric.buildIntentService(Audio550682_PlaylistManager.class, intent).create().handleIntent();
                } else {
                    services.computeIfAbsent(name, this::create).onStartCommand(intent, 0, 1);
                }
            }
            // Idling the main looper can post work that starts more services, so the outer loop
            // repeats until none is queued.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private Service create(String name) {
        try {
            // Builds and creates a service from its class name; a name that doesn't resolve fails
            // the test.
            return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of pump() plus a 10 ms sleep, about ten seconds of real time, before
        // the final assertion reports the timeout.
        for (int n = 0; n < 1000 && !condition.getAsBoolean(); n++) {
            pump();
            Thread.sleep(10);
        }
        assertTrue("timed out: " + what, condition.getAsBoolean());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheHomeScreenPlaysATrackAndShowsItsTags() throws Exception {
        // Other test runs on this machine may hold port 8080 for a moment, so binding is retried.
        for (int n = 0; server == null; n++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            } catch (BindException e) {
                // At 100 ms per attempt, 1201 failed binds give up after roughly two minutes.
                if (n > 1200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            // The RSS feed at /feed.xml holds a single item titled "One"; any other path, such as
            // a track download, gets 20000 zero bytes.
            byte[] body = exchange.getRequestURI().getPath().equals("/feed.xml")
                    ? ("<rss version=\"2.0\"><channel><item><title>One</title><enclosure url=\"http://localhost:8080/"
                    + "One.mp3\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes("UTF-8") : new byte[20000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every media source reports a 2000 ms duration and no preparation delay, so playback
        // starts as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        // The screen's bindService calls get the binders of the player and cache created above;
        // the cache entry is matched by its intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));

        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView screens = (ListView) home.findViewById(R.id.screen_list);
        // Clicks every row labelled "Sessions"; the home screen's started intent is then read and
        // checked.
        for (int i = 0; i < screens.getCount(); i++) {
            if ("Sessions".equals(screens.getItemAtPosition(i).toString())) {
                shadowOf(screens).performItemClick(i);
            }
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio550682.class.getName(), opened.getComponent().getClassName());
        // The screen is built from the intent the home screen started, so it gets whatever extras
        // that click put in.
        controller = Robolectric.buildActivity(Audio550682.class, opened).setup();
        Audio550682 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list reaches four entries only after the feed has been fetched and expanded; its
        // single item "One" lands last, at position 3.
        await("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertEquals("One", ((TrackListAdapter) list.getAdapter()).getItem(3).title);

        View row = list.findViewHolderForAdapterPosition(1).itemView;
        row.performClick();
        // Waits on the service itself, because playback starts only after pump() has delivered the
        // row's intent.
        await("playing", () -> player.get().isPlaying());
        assertEquals("Remote track", player.get().getCurrentItem().title);
        // The now-playing title is read from the screen's own window and must follow the service.
        assertEquals("Remote track", text(screen.getWindow().getDecorView(), R.id.track_title));

        // The row's context menu is filled as a long press would fill it; group 6 is the
        // track-info entry.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        assertTrue(screen.onContextItemSelected(menu.getItem(menu.findGroupIndex(6))));
        // A progress dialog shows while the tags are read; the wait ends once a later dialog has
        // replaced it.
        await("the info dialog", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("Remote track", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        // For this track the year slot is headed "Genre" and shows the genre tag, and the
        // description slot is headed "Address" and shows the URL.
        assertEquals("Genre", text(info, R.id.year_heading));
        assertEquals("Jazz", text(info, R.id.year_text));
        assertEquals("Address", text(info, R.id.description_heading));
        assertEquals(TRACK, text(info, R.id.description_text));
        // The stream-status text is hidden for a plain file track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
