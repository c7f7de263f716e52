/*
 * Tests AudioCacheService against a local HTTP server on a free port. The service is bound through
 * its ServiceBinder, or given start intents through its controller. Intents it starts are taken
 * from the shadow application and delivered by hand to one helper instance per class. Every local
 * broadcast of the cache, its saver and its updater is recorded in order. The await loop repeats
 * that delivery and a main-looper idle until a condition holds, and each test then checks the
 * recorded broadcasts, the files on disk and the cache items. Every cache file name a test uses is
 * registered to null again in tearDown, so the static registry starts empty for the next test.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven as the screens drive it (bound, or started with intents), with its
 * helper services run from the intents it starts and a local HTTP server for the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix put before every action and extra name, so "AudioCache.broadcast.SAVED" becomes the
     * full action string the service sends.
     */
    private static final String P = "com.mivorio.dev842139.app993026.";
    /**
     * Body of every 200 response. setUp fills all 40000 bytes with 7, so a downloaded file can be
     * compared byte for byte.
     */
    private static final byte[] SONG = new byte[40000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Holds back the second half of a /slow response until counted down. tearDown counts it down
     * as well, so a handler thread still waiting is let go before the server stops.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /** Local broadcasts of the cache and of its saver and updater, in order. */
    private final List<Intent> received = new ArrayList<>();
    /** Services the cache started that are not its helpers (the autoplay intent). */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Helper services keyed by class name, created on first use and reused, so later intents for
     * the same class reach the same instance.
     */
    private final Map<String, Service> helpers = new HashMap<>();
    /**
     * Raised before each delivery, so every onStartCommand call gets a new start id.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(SONG, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Paths starting with /missing get 404 and no body (length -1). Every other path gets 200
        // with the full SONG length, typed text/html for .html paths and audio/mpeg otherwise,
        // which gives the error test a non-audio response.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(code, code == 404 ? -1 : SONG.length);
            if (code == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    if (path.startsWith("/slow")) {
                        // Half now, the rest once the test has cancelled
                        out.write(SONG, 0, SONG.length / 2);
                        out.flush();
                        // Waits at most 10 seconds, so the handler finishes even when no test
                        // counts the latch down.
                        slowRelease.await(10, TimeUnit.SECONDS);
                        out.write(SONG, SONG.length / 2, SONG.length / 2);
                    } else {
                        out.write(SONG);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, then falls through to close
                    // the exchange.
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
        // Port 0 asked the system for a free port, so the real one is read back only after the
        // server has started.
        base = "http://localhost:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // One action per cache broadcast the tests look for; the saver and updater SAVED actions
        // are added below.
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ERROR", "DELETED",
                "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        // An intent only matches if all of its categories are in the filter, so this lets
        // broadcasts that carry the default category through too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Runs after the receiver is registered, so nothing the new service broadcasts is missed.
        startService();
    }

    /**
     * LocalBroadcastManager outlives the test, so every receiver is taken off it again.
     */
    @After
    public void tearDown() {
        // The service is destroyed before its helpers, which were built outside the controller and
        // so get onDestroy called directly.
        controller.destroy();
        for (Service helper : helpers.values()) {
            helper.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        slowRelease.countDown();
        server.stop(0);
        // Every cache file name used by these tests, cleared from the static registry so no map is
        // carried into the next test.
        for (String name : new String[] {"audio_cache.dat", "Audio550684_cache.dat", "a.dat", "b.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    /** A fresh service, bound as the screens bind it: through its ServiceBinder. */
    @SuppressWarnings("unchecked")
    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder whose serviceReference leads to the service instance,
        // which the tests then call directly.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = binder.serviceReference.get();
    }

    /** Delivers the intents the cache started to its helper services, one instance per class. */
    private void runStartedServices() throws Exception {
        Intent i;
        // Drains the queue of started intents, including any that a helper starts while handling
        // an earlier one.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            // Intents for anything other than an AudioCache class or FileDownloader are set aside
            // in otherStarts and not run. Here that is the autoplay intent for AudioService.
            if (!name.startsWith(P + "AudioCache") && !name.equals(FileDownloader.class.getName())) {
                otherStarts.add(i);
                continue;
            }
            Service helper = helpers.get(name);
            if (helper == null) {
                // The helper is created once through Robolectric, so it goes through onCreate
                // before its first intent.
                helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                helpers.put(name, helper);
            }
            helper.onStartCommand(i, 0, ++startId);
        }
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep between rounds, roughly ten seconds in all. Each
     * round delivers pending starts first and then idles the main looper, so the broadcasts they
     * post arrive before the condition is checked.
     */
    private void await(BooleanSupplier condition) throws Exception {
        for (int n = 0; n < 1000; n++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Returns the first recorded broadcast whose action is P plus action. When extra is given, its
     * string extra P + "extra." + extra must also equal value. With extra null, value is never
     * read. Returns null if nothing matches.
     */
    private Intent find(String action, String extra, String value) {
        for (Intent i : received) {
            if (i.getAction().equals(P + action) && (extra == null || value.equals(i.getStringExtra(P + "extra." + extra)))) {
                return i;
            }
        }
        return null;
    }

    /**
     * STATUS extras of the STATUS_CHANGE broadcasts for this uri, in the order they were received.
     */
    private List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent i : received) {
            if (i.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE") && uri.equals(i.getStringExtra(P + "extra.FILE"))) {
                list.add(i.getStringExtra(P + "extra.STATUS"));
            }
        }
        return list;
    }

    private void awaitDownloaded(String uri) throws Exception {
        await(() -> find("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri) != null);
    }

    private void awaitSaved() throws Exception {
        await(() -> find("AudioCache.broadcast.SAVED", null, null) != null);
    }

    private void save() throws Exception {
        // Runs the save through onStartCommand, as an intent from outside the service would, and
        // waits for the cache's SAVED broadcast.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        awaitSaved();
    }

    @Test
    public void downloadsTheUriIntoTheCacheWithItsStatusBroadcasts() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        String uri = base + "song.mp3";
        // download returns true once the request is accepted; the file arrives later through the
        // helper services run by await.
        assertTrue(service.download(uri));
        awaitDownloaded(uri);

        // Exactly these three statuses for this uri, in this order and with no repeats.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        String path = service.getItemPath(uri);
        assertEquals(path, find("AudioCache.broadcast.DOWNLOADING", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The download goes to a temporary path first, and only the final file may remain.
        assertFalse(new File(service.getItemTempPath(uri)).exists());
        CacheItem item = service.getItem(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The end of the last download saves the cache
        awaitSaved();

        // A second request finds the file and starts no download
        assertTrue(service.download(uri));
        // The ALREADY_IN_CACHE broadcast is posted to the main looper, so it is idled before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, find("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        // An empty queue shows that no helper was started for the second request.
        assertNull(shadowOf(app).getNextStartedService());
        // and leaves no download notification
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadIntentWithAutoplaySendsTheAutoplayIntentWhenDone() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", base + "song.mp3");
        download.putExtra(P + "extra.AUTOPLAY", true);
        // The autoplay intent is wrapped in a PendingIntent. When it fires, its service intent
        // joins the started services, and runStartedServices sets it aside in otherStarts.
        download.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(download).startCommand(0, 1);
        awaitDownloaded(base + "song.mp3");
        await(() -> !otherStarts.isEmpty());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
    }

    @Test
    public void downloadErrorsLeaveNoFile() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        // missing.mp3 gets a 404 and page.html a 200 typed text/html; both must end with an ERROR
        // status and no file.
        for (String uri : new String[] {base + "missing.mp3", base + "page.html"}) {
            assertTrue(service.download(uri));
            await(() -> statuses(uri).contains("ERROR"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(service.isCached(uri));
        }
        // The downloader's message goes out with the cache's ERROR broadcast
        assertTrue(find("AudioCache.broadcast.ERROR", "FILE", app.getString(R.string.download_error_http, 404, "Not Found")) != null);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        String uri = base + "slow.mp3";
        assertTrue(service.download(uri));
        // Waits for DOWNLOADING, so the cancel reaches a download that is under way, with half the
        // body already sent.
        await(() -> service.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(uri);
        // Delivers whatever the cancel started before the server is allowed to send the rest.
        runStartedServices();
        // Lets the handler send the second half, so the download ends only after it has been
        // cancelled.
        slowRelease.countDown();
        await(() -> statuses(uri).contains("CANCELLED"));

        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(new File(service.getItemTempPath(uri)).exists());
        assertNull(find("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri));
    }

    @Test
    public void deleteIntentRemovesTheDownloadedFile() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        String uri = base + "song.mp3";
        service.download(uri);
        awaitDownloaded(uri);
        String path = service.getItemPath(uri);

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", uri);
        controller.withIntent(delete).startCommand(0, 2);
        await(() -> find("AudioCache.broadcast.DELETED", "FROM_URI", uri) != null);

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void fullCacheEvictsTheLeastRecentlyUsedDownload() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        String uri = base + "song.mp3";
        service.download(uri);
        awaitDownloaded(uri);
        String path = service.getItemPath(uri);
        // The cache already holds the download. Adding defaultCacheSize more items puts it one
        // over its limit, so the least recently used item, the download, is evicted.
        for (int n = 0; n < AudioCacheService.defaultCacheSize(); n++) {
            service.setItemPosition(base + n + ".mp3", 0);
        }
        // Delivers the DELETED broadcast that the eviction posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(path, find("AudioCache.broadcast.DELETED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(uri));
        assertTrue(service.hasItem(base + "0.mp3"));
    }

    @Test
    public void offlineRefusesDownloadAndDelete() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        String uri = base + "song.mp3";
        service.download(uri);
        awaitDownloaded(uri);
        awaitSaved();
        // With no active network the service counts as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(service.download(base + "other.mp3"));
        assertFalse(service.hasItem(base + "other.mp3"));
        assertFalse(service.deleteItem(uri));
        assertTrue(new File(service.getItemPath(uri)).exists());
        // Neither refused call started a helper.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void currentFileIsSavedAndLoadedAgain() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        // The first load finds no file (an ERROR); awaited, so that it ends before the file is saved
        await(() -> find("AudioCache.broadcast.ERROR", "FILE", "") != null);
        String uri = base + "song.mp3";
        service.setItemPinned(uri, true);
        service.setItemPosition(uri, 4321);
        service.setItemStatus(uri, CacheItem.Status.PAUSED);
        // PINNED, the position 4321 and PAUSED are all written to audio_cache.dat here.
        save();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: nothing registered, the map comes from the file
        controller.destroy();
        // Clears the registry, so the new service has no map in memory and must read the file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        received.clear();
        startService();
        // What the service collected before a file was set is kept with the file's items
        service.setItemPinned(base + "early.mp3", true);
        service.setCurrentFile("audio_cache.dat");
        // LOADED carries the file name, so this waits until the map from the file has been read.
        await(() -> find("AudioCache.broadcast.LOADED", "FILENAME", "audio_cache.dat") != null);
        CacheItem item = service.getItem(uri);
        assertTrue(item.pinned);
        assertEquals(4321, item.position);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(service.getItem(base + "early.mp3").pinned);
    }

    @Test
    public void screenCacheFileIsMergedIntoTheSharedFileAndDeleted() throws Exception {
        String uri = base + "old.mp3";
        // Builds an older screen's cache file by hand, holding one pinned item with a path.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setPath(uri, "/somewhere/old.mp3");
        old.setPinned(uri, true);
        AudioCacheSaver.writeFile(app, "Audio550684_cache.dat", old);

        // What a screen does once the service is bound
        service.setCurrentFile("audio_cache.dat");
        service.mergeCache("Audio550684_cache.dat");
        await(() -> find("AudioCache.broadcast.LOADED", "FILENAME", "Audio550684_cache.dat") != null);
        assertTrue(service.isCached(uri));
        // The merged file is deleted after loading, so this waits until it is gone.
        await(() -> !app.getFileStreamPath("Audio550684_cache.dat").exists());

        save();
        // Reads the shared file back, which shows the merged item was saved with it.
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "audio_cache.dat");
        assertEquals("/somewhere/old.mp3", saved.getPath(uri));
        // The merged file is known to be gone and is not asked for again
        service.mergeCache("Audio550684_cache.dat");
        // The second mergeCache started no helper.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnEarlierFileIsRecordedInThatFile() throws Exception {
        service.setCurrentFile("a.dat");
        String uri = base + "song.mp3";
        service.download(uri);
        // Switches files while the download for a.dat may still be running.
        service.setCurrentFile("b.dat");
        // The updater's SAVED broadcast, keyed by the uri, means the result was written to a.dat.
        await(() -> find("AudioCacheUpdater.broadcast.SAVED", "KEY", uri) != null);

        // The map now in use is b.dat's, which never held the uri.
        assertFalse(service.hasItem(uri));
        AudioCacheMap a = AudioCacheLoader.readFile(app, "a.dat");
        assertTrue(a.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus(uri));
        assertTrue(new File(a.getPath(uri)).exists());
    }
}
