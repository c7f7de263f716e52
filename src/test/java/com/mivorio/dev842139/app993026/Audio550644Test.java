/*
 * Drives the Broadcasts screen end to end under Robolectric, with a local HTTP server on port
 * 8080, shadowed MediaPlayer and MediaMetadataRetriever, and the player and cache services built
 * by hand and bound through the application shadow. await is the pump every step goes through: it
 * feeds started intents to their services or to the playlist manager and idles the main looper
 * until a condition holds. tearDown resets what the manager and cache hold through their static
 * setters, so later tests start empty.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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
 * Audio550644 opened from the home screen: its list expanded by its manager, a tapped track
 * playing, and the track info of that file and of the live stream through
 * Audio550644_TrackTagsCallback and Audio550644_StreamStatusCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio550644Test {

    /**
     * Tags added under this uri are what the retriever returns when a tag reader sets it as the
     * data source; the row tapped below plays it.
     */
    private static final String TRACK = "http://localhost:8080/track2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * One instance per service class, so the object bound to the screens is the same one that
     * receives onStartCommand.
     */
    private final Map<String, Service> services = new HashMap<>();
    private ActivityController<Audio550644> controller;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // The manager's current playlist and the cache registration are set through static
        // methods, so they are cleared here for later tests.
        Audio550644_PlaylistManager.setCurrent(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The activity is torn down before the services it is bound to are destroyed.
        if (controller != null) controller.pause().stop().destroy();
        services.values().forEach(Service::onDestroy);
    }

    private Service service(Class<? extends Service> type) {
        return services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
    }

    /** Runs the started intents through their services and the main looper until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        // At most 1000 rounds of about 10 ms each. The condition is checked before each round, so
        // one that already holds costs nothing.
        for (int n = 0; n < 1000 && !condition.getAsBoolean(); n++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(Audio550644_PlaylistManager.class.getName())) {
                    // The playlist manager is an IntentService; handleIntent runs its work on this
                    // thread instead of a worker thread.
                    Robolectric.buildIntentService(Audio550644_PlaylistManager.class, intent).create().handleIntent();
                } else if (intent.getAction() != null) { // (the cache's bind intent is listed too)
                    service(Class.forName(name).asSubclass(Service.class)).onStartCommand(intent, 0, 1);
                }
            }
            // Delivers posted work, such as task results and service connections.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails with this message when the rounds ran out before the condition held.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The track info entry of a row's context menu; dialog 2 once it shows. */
    private Dialog trackInfo(Audio550644 screen, View row) throws Exception {
        // Builds the row's real context menu, which TrackViewHolder fills through the screen's
        // TrackContextMenuListener.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        // The track info item is found as the first item in group 6.
        assertTrue(screen.onContextItemSelected(menu.getItem(menu.findGroupIndex(6))));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields read as null, so assertNull checks that the dialog hid them.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensFromTheHomeScreenPlaysATrackAndShowsTheTrackInfo() throws Exception {
        // Other test runs on this machine may hold port 8080 for a while, so binding is retried.
        for (int n = 0; server == null; n++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            } catch (BindException e) {
                // Gives up after about 1200 tries of 100 ms, roughly two minutes.
                if (n > 1200) throw e;
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /feed.xml gives a one-item RSS feed, /7.html a stream status page, and any other
            // path 20000 zero bytes for the tracks.
            byte[] body = path.equals("/feed.xml")
                    ? ("<rss version=\"2.0\"><channel><item><title>One</title><enclosure url=\"http://localhost:8080/"
                    + "one.mp3\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes("UTF-8")
                    : path.equals("/7.html") ? "<html><body>3,1,12,100,2,128,Artist - Song</body></html>".getBytes("UTF-8")
                    : new byte[20000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every source prepares at once with a duration of 2000 ms, so playback starts without
        // real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // With artist Band and title Tagged, TrackMetadata's summary becomes "Band - Tagged".
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        AudioService player = (AudioService) service(AudioService.class);
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class);
        // Binding returns these instances' binders instead of starting the services.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        // The home screen is the entry point; tapping its Broadcasts row must start Audio550644,
        // which the intent check below confirms.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView screens = (ListView) home.findViewById(R.id.screen_list);
        for (int i = 0; i < screens.getCount(); i++) {
            // The click goes to the row whose label is Broadcasts, wherever it sits in the list.
            if ("Broadcasts".equals(screens.getItemAtPosition(i).toString())) shadowOf(screens).performItemClick(i);
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio550644.class.getName(), opened.getComponent().getClassName());
        // The screen is built from the intent the home screen sent.
        controller = Robolectric.buildActivity(Audio550644.class, opened).setup();
        Audio550644 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Four rows once the manager has expanded the list; the feed's single item ends up as the
        // fourth.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertEquals("One", ((TrackListAdapter) list.getAdapter()).getItem(3).title);

        // Row 1 plays TRACK, whose tags were added above.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        row.performClick();
        // Playback needs the started intent to reach the bound AudioService and the looper to run
        // its preparation.
        await(() -> player.isPlaying());
        assertEquals("Remote song", player.getCurrentItem().title);

        // The file's tags: its artist, and their "Artist - Title" under the summary heading.
        Dialog info = trackInfo(screen, row);
        assertEquals("Remote song", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        // The summary is shown under the year heading, which is relabelled Song.
        assertEquals("Song", text(info, R.id.year_heading));
        assertEquals("Band - Tagged", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A song on the server", text(info, R.id.description_text));
        info.dismiss();
        screen.removeDialog(2); // (Robolectric prepares a managed dialog only when it creates it)

        // The live stream's status page.
        Dialog stream = trackInfo(screen, list.findViewHolderForAdapterPosition(2).itemView);
        // Row 2 is the live stream: its title gets the song from the status page, and the status
        // text takes the place of the year fields.
        assertEquals("Live stream\n\nArtist - Song", text(stream, R.id.title_text));
        // From the page fields 3,1,12,100,2,128: 3 current listeners, status 1 shown as online, 2
        // unique, 12 peak, 100 maximum, 128 kbps.
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 12\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(stream, R.id.shoutcast_text));
        assertNull(text(stream, R.id.year_text));
    }
}
