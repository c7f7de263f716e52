/*
 * Tests of Playlist.PlaylistBuilder.build expanding a track of type feed by fetching its RSS over
 * HTTP from an in-process HttpServer. Each test gets a new server on a free port. The server
 * serves a fixed feed at one path and, at another path, holds back its response until it is
 * released. The builder's tracks are an asset, the feed on this server and a stream. A successful
 * build therefore gives the asset, one file per feed item that has an enclosure, and then the
 * stream. Two latches let the slow handler and the test thread wait on each other.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Expanding a feed entry over HTTP, as a playlist manager's EXPAND does, against a feed served by
 * a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFeedTest {

    /**
     * Has three items, and the middle one has no enclosure, so only One and Two become tracks; the
     * CDATA description keeps its markup.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Channel</title>"
            + "<item><title>One</title><description><![CDATA[First <b>episode</b>]]></description>"
            + "<enclosure url=\"http://localhost:8080/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title><description>Text only</description></item>"
            + "<item><title>Two</title><description>Second</description>"
            + "<enclosure url=\"http://localhost:8080/two.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    private String base;
    /**
     * Counted down when the slow handler receives the request, so the test knows the read is in
     * progress.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * The slow handler waits on this for up to 20 seconds before answering; stopServer counts it
     * down so the handler does not outlive the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port it actually got.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/slow.xml", exchange -> {
            requested.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releases a waiting slow handler first, so stopping the server does not wait on it.
        release.countDown();
        server.stop(0);
    }

    private Playlist.PlaylistBuilder builder(String feedPath) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-1", "Title");
        // The feed entry sits at index 1, between the asset and the stream; expansion puts its
        // items in its place.
        return builder.addTracks(new String[]{"a.ogg", base + feedPath, "http://localhost:8080/live"},
                new String[]{"A", "Feed", "Live"}, new String[]{"Asset", "A feed", "A stream"},
                new String[]{"asset", "feed", "stream"});
    }

    @Test
    public void buildExpandsEachFeedItemWithAnEnclosure() {
        Playlist playlist = builder("/feed.xml").build();

        assertEquals("id-1", playlist.id);
        assertEquals("Title", playlist.title);
        // 3 tracks, less the feed entry, plus its 2 enclosures, gives 4.
        assertEquals(4, playlist.size());
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).trackType);
        AudioItem one = playlist.getItem(1);
        assertEquals("http://localhost:8080/one.mp3", one.uri);
        assertEquals("One", one.title);
        assertEquals("First <b>episode</b>", one.description);
        assertEquals(AudioItem.TrackType.FILE, one.trackType);
        assertEquals("Two", playlist.getItem(2).title);
        assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(3).trackType);
    }

    @Test
    public void unreadableFeedGivesNoPlaylist() {
        // No context is registered for /missing.xml, so the server answers 404 and the feed cannot
        // be read.
        Playlist.PlaylistBuilder builder = builder("/missing.xml");
        assertNull(builder.build());
        assertFalse(builder.isCancelled());
        assertFalse(builder.isRunning());
    }

    @Test
    public void cancelStopsAFeedReadThatIsWaiting() throws Exception {
        final Playlist.PlaylistBuilder builder = builder("/slow.xml");
        // Starts as a non-null marker, so a null afterward shows that build returned null, not
        // that it never finished.
        final Object[] result = {"not finished"};
        Thread worker = new Thread(() -> result[0] = builder.build());
        worker.start();
        // Waits until the server holds the request, so cancel() lands while the read is blocked.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(builder.isRunning());

        builder.cancel();
        // the server still holds the response, so only cancel() can end the read
        worker.join(5000);

        // join returns after 5 s even if the worker is still running, so isAlive is what proves
        // the read ended.
        assertFalse(worker.isAlive());
        assertNull(result[0]);
        assertTrue(builder.isCancelled());
    }
}
