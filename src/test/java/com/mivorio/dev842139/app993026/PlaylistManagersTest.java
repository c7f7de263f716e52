/*
 * Drives each of five PlaylistManager IntentService classes through LOAD, EXPAND, SAVE and CANCEL,
 * as screens would, using Robolectric service controllers. Each step checks the local broadcast
 * the manager answers with and the STATUS it leaves in its shared preferences. Action, broadcast
 * and preference names are all built from the manager's name, so one loop covers every class. An
 * AudioService runs alongside. A PLAY that names a list not yet loaded must switch to that list
 * once it is expanded and saved, while later plain LOADs must leave the player on the list it is
 * playing. Each class's static current playlist is read and set through method references held in
 * a Manager.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The five playlist managers, started with each action as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Every manager shares this extra-key prefix; only actions, broadcasts and preference names
     * carry the manager's own name.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app993026.PlaylistManager.extra.";

    /**
     * Pairs a service class and its name with its static setter and getter for the current
     * playlist, which the classes name differently.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String name;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Manager(Class<? extends IntentService> type, String name, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            this.type = type;
            this.name = name;
            this.setCurrent = setCurrent;
            this.current = current;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented on each start, so no two starts in the test share a start id.
     */
    private int startId = 1;

    /**
     * Starts the service with the intent and waits (the managers work on their own thread) for
     * the broadcast named expected.
     */
    static Intent run(ServiceController<? extends Service> controller, Intent intent, int startId, String expected) {
        // Filled on the main looper, which is the thread that delivers local broadcasts; the loop
        // below only reads it after idling that looper.
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                received.add(i);
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        IntentFilter filter = new IntentFilter(expected);
        // Lets the filter match broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service starts, so a broadcast sent at once is not missed.
        manager.registerReceiver(receiver, filter);
        controller.withIntent(intent).startCommand(0, startId);
        long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            // Runs deliveries posted to the main looper; the yield gives the manager's worker
            // thread time to reach its broadcast within the 10 s limit.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Unregistered before any failure or return, so receivers do not build up across calls.
        manager.unregisterReceiver(receiver);
        if (received.isEmpty()) {
            fail("no " + expected);
        }
        return received.get(0);
    }

    private Intent intent(Manager m, String action, String filename) {
        // For example, Audio550644 and LOAD give
        // com.mivorio.dev842139.app993026.Audio550644.PlaylistManager.action.LOAD.
        Intent intent = new Intent("com.mivorio.dev842139.app993026." + m.name + ".PlaylistManager.action." + action, null, app, m.type);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent run(ServiceController<? extends IntentService> controller, Manager m, Intent intent, String broadcast, String status) {
        String prefix = "com.mivorio.dev842139.app993026." + m.name + ".PlaylistManager.";
        Intent received = run(controller, intent, startId++, prefix + "broadcast." + broadcast);
        // The preferences file is the prefix without its trailing dot; m.name becomes the message
        // of a failed check.
        assertEquals(m.name, status, app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
        return received;
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        Manager[] managers = {
                new Manager(Audio550644_PlaylistManager.class, "Audio550644", Audio550644_PlaylistManager::setCurrent, Audio550644_PlaylistManager::getCurrent),
                new Manager(Audio550682_PlaylistManager.class, "Audio550682", Audio550682_PlaylistManager::setCurrentPlaylist, Audio550682_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio550684_PlaylistManager.class, "Audio550684", Audio550684_PlaylistManager::setCurrentPlaylist, Audio550684_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio550693_PlaylistManager.class, "Audio550693", Audio550693_PlaylistManager::setCurrentPlaylist, Audio550693_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio550702_PlaylistManager.class, "Audio550702", Audio550702_PlaylistManager::setCurrentPlaylist, Audio550702_PlaylistManager::getCurrentPlaylist),
        };
        ServiceController<AudioService> playerController = Robolectric.buildService(AudioService.class).create();
        AudioService player = playerController.get();
        // Every source reports a 2000 ms duration with no preparation delay, so the player can
        // prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Playlist playing = AudioServiceTest.playlist(app, "playing");
        // A loaded list leaves the player on the list it plays
        AudioService.setPlaylist(playing);
        for (Manager m : managers) {
            ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
            String file = m.name + "_playlist.json";

            // An empty filename answers ERROR with ERROR_LOADING, and a file that does not exist
            // answers PLAYLIST_NOT_LOADED with NOT_FOUND.
            Intent error = run(controller, m, intent(m, "LOAD", ""), "ERROR", "ERROR_LOADING");
            assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
            Intent notLoaded = run(controller, m, intent(m, "LOAD", "none.json"), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
            assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

            // The screens seed an empty list with the playlist's id, then expand it from the arrays.
            Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
            // The name becomes the built list's id, which the PLAY below asks for.
            seed.name = m.name + "/playlist";
            m.setCurrent.accept(seed.build());
            Intent expand = intent(m, "EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio550684_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio550684_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio550684_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio550684_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // A PLAY of the player waits for this list
            Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 2).putExtra(AudioService.EXTRA_PLAYLIST_ID, m.name + "/playlist")
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, intent(m, "LOAD", file), PendingIntent.FLAG_IMMUTABLE));
            // The PLAY goes out before the EXPAND, for an id that is not yet the current list; the
            // assertSame after the save shows the player took up the expanded list.
            playerController.withIntent(play).startCommand(0, startId++);
            // With SAVE_AFTER_EXPANDING the answer is PLAYLIST_SAVED, and its FILENAME extra
            // echoes the file written.
            assertEquals(file, run(controller, m, expand, "PLAYLIST_SAVED", "SAVED").getStringExtra(EXTRA + "FILENAME"));
            Playlist expanded = m.current.get();
            // and plays from the expanded list, with its tracks
            assertSame(m.name, expanded, player.getPlaylist());
            // Puts the player back on its own list, so the loads below can be checked to leave it
            // there.
            AudioService.setPlaylist(playing);
            assertEquals(m.name + "/playlist", expanded.id);
            assertEquals(4, expanded.size());
            // The player's notification reopens the screen that owns the list
            assertEquals(seed.ownerClassName, expanded.ownerClassName);

            // Clearing the current list makes the LOAD below fill it from the saved file.
            m.setCurrent.accept(null);
            // 86400000 ms is one day; the file was written moments ago, so it is FRESH.
            Intent loaded = run(controller, m, intent(m, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L),
                    "PLAYLIST_LOADED", "FRESH");
            assertEquals(m.name + "/playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("http://localhost:8080/track1.mp3", m.current.get().getItem(2).uri);
            // A plain LOAD has no pending PLAY, so the player stays on its list.
            assertSame(m.name, playing, player.getPlaylist());
            // Lets the file age past the 1 ms limit below, which makes it STALE.
            Thread.sleep(5);
            Intent stale = run(controller, m, intent(m, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L),
                    "PLAYLIST_NOT_LOADED", "STALE");
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

            run(controller, m, intent(m, "SAVE", "copy.json"), "PLAYLIST_SAVED", "SAVED");
            // delete returns true only if the SAVE wrote copy.json; deleting it also leaves no
            // file behind for the next manager.
            assertTrue(app.getFileStreamPath("copy.json").delete());

            // A cancel is acted on at once, and what follows in this service reports it.
            controller.withIntent(intent(m, "CANCEL", null)).startCommand(0, startId++);
            // The CANCEL stops the service at once in the start call instead of waiting in the
            // worker's queue.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            // A later LOAD in the same service answers ERROR with CANCELLED_LOADING instead of
            // loading.
            Intent cancelled = run(controller, m, intent(m, "LOAD", file), "ERROR", "CANCELLED_LOADING");
            assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
            // Each manager gets its own controller, destroyed before the next is built.
            controller.destroy();
        }
        player.onDestroy();
    }
}
