/*
 * Runs AsyncLoader against an HttpServer on localhost under Robolectric and checks what reaches
 * its LoadCallback. serve starts the server and builds the stream uri, load executes the loader
 * and pumps the main looper until onResult has run, and stopServer shuts the server down after
 * each test. One test reads a full status page and the request's User-Agent; the other walks three
 * failure cases that must each give LoadResult.empty() plus an error code.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncLoaderTest {

    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String userAgent;

    /** Records what AsyncLoader hands its callback. */
    static class Recorder implements LoadCallback {
        LoadResult result;
        int errorCode;

        @Override
        public void onResult(LoadResult result) {
            this.result = result;
        }

        @Override
        public void onError(String uri, int code) {
            errorCode = code;
        }
    }

    /** Serves page as /7.html on a free localhost port and returns a stream uri on that port. */
    private String serve(final String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the returned uri.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static Recorder load(String uri) throws InterruptedException {
        Recorder recorder = new Recorder();
        new AsyncLoader(recorder).execute(uri);
        long deadline = System.currentTimeMillis() + 10000;
        // Waits only for onResult, for up to ten seconds; idling the main looper is what delivers
        // the loader's result to the callback. Each failure case must therefore hand over a result
        // as well, or it runs into the deadline with null.
        while (recorder.result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return recorder;
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception {
        // Fields map in order: 3 current listeners, status 1, 12 peak, 100 maximum, 2 unique, 128
        // kbps. Everything after the sixth comma, commas included, is the song title.
        Recorder recorder = load(serve("<html><body>3,1,12,100,2,128,Artist - Song, Part 1, Live</body></html>"));

        LoadResult result = recorder.result;
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(12, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Part 1, Live", result.getSongTitle());
        assertEquals(0, recorder.errorCode);
        // The user agent is the failure message, so a wrong one shows in the report.
        assertTrue(userAgent, userAgent.startsWith("Mozilla/5.0"));
    }

    @Test
    public void failuresGiveTheEmptyResultAndSayWhy() throws Exception {
        int closedPort;
        // Opening and closing a socket on port 0 yields a port that nothing listens on any more,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder unreachable = load("http://localhost:" + closedPort + "/");
        // assertSame: the shared empty instance, not just an equal one.
        assertSame(LoadResult.empty(), unreachable.result);
        assertEquals(AsyncLoader.ERROR_UNREACHABLE, unreachable.errorCode);

        Recorder notStatus = load(serve("<html><body>Not found</body></html>"));
        assertSame(LoadResult.empty(), notStatus.result);
        assertEquals(AsyncLoader.ERROR_NOT_A_STATUS_PAGE, notStatus.errorCode);

        // A bare name with no scheme or host.
        Recorder noHost = load("stream.mp3");
        assertSame(LoadResult.empty(), noHost.result);
        assertEquals(AsyncLoader.ERROR_NO_HOST, noHost.errorCode);
    }
}
