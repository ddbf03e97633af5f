/*
 * Tests HttpEngine's handle-based requests against a loopback HttpServer. create(id) returns a
 * handle for the engine-side id, and requests run on threads named HttpEngine.Request. Completion
 * arrives as an onHttpRequestOver call carrying that id and a success flag, after which
 * getResponseData gives the body by handle. The tests cover headers, GET and POST, an error
 * status, refused connections, cancel, free and unknown handles.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mango.host.Engine;
import mango.host.MangoRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MangoRunner.class)
public class HttpEngineTest {
    private HttpServer server;
    private String url;
    /**
     * Holds /slow requests until the test counts it down, so cancel and free act while those
     * requests are still running.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** /echo answers "<method> <X-Game header> <body>"; /missing is a 404; /slow waits for release. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Waits at most 5 s, so a test that never releases does not hang the handler.
            if (path.equals("/slow")) try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            String body = new String(ex.getRequestBody().readAllBytes());
            // The body part is empty for GET, and a missing X-Game header prints as null.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Game") + " " + body).getBytes();
            // /missing still sends the echo body, but with status 404.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
        // The URL has no trailing slash, so tests append the path.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The callbacks the engine got for that handle, once any came (at most 5 s). */
    static List<Object[]> over(long handle) throws InterruptedException {
        // Polls every 10 ms, up to 500 times, then returns the list as it stands, which may be
        // empty.
        for (int i = 0; i < 500 && callbacks(handle).isEmpty(); i++) Thread.sleep(10);
        return callbacks(handle);
    }

    static List<Object[]> callbacks(long handle) {
        List<Object[]> calls = Engine.calls("onHttpRequestOver");
        // Keeps only the calls whose first argument is this id.
        calls.removeIf(c -> !c[0].equals(handle));
        return calls;
    }

    /** Waits for every request thread to end. */
    static void joinRequests() throws InterruptedException {
        // Joins each thread named HttpEngine.Request for up to 5 s.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("HttpEngine.Request")) t.join(5000);
    }

    @Test
    public void getAndPostCallBackWithTheBody() throws Exception {
        int get = HttpEngine.create(11L);
        int post = HttpEngine.create(12L);
        // Handles are handed out in sequence.
        assertEquals(get + 1, post);
        // The header is set only on the GET handle, so the POST echo shows null for it.
        HttpEngine.setHeader(get, "X-Game", "sanguo");
        HttpEngine.get(get, url + "/echo");
        HttpEngine.post(post, url + "/echo", "score=3".getBytes());
        // A second argument of true marks success, and the body can then be fetched by handle.
        assertEquals(true, over(11L).get(0)[1]);
        assertArrayEquals("GET sanguo ".getBytes(), HttpEngine.getResponseData(get));
        assertEquals(true, over(12L).get(0)[1]);
        assertArrayEquals("POST null score=3".getBytes(), HttpEngine.getResponseData(post));
    }

    @Test
    public void failedCancelledFreedAndUnknownRequests() throws Exception {
        int missing = HttpEngine.create(21L);
        HttpEngine.get(missing, url + "/missing");
        // A 404 counts as a failure and leaves no response data.
        assertEquals(false, over(21L).get(0)[1]);
        assertNull(HttpEngine.getResponseData(missing));

        int refused = HttpEngine.create(22L);
        int port;
        // The port is closed when the block ends, so the POST is refused and reported as a
        // failure.
        try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = down.getLocalPort(); }
        HttpEngine.post(refused, "http://127.0.0.1:" + port + "/", new byte[1]);
        assertEquals(false, over(22L).get(0)[1]);

        int cancelled = HttpEngine.create(23L);
        int freed = HttpEngine.create(24L);
        HttpEngine.get(cancelled, url + "/slow");
        HttpEngine.get(freed, url + "/slow");
        // Both requests are waiting in /slow when one is cancelled and the other freed.
        HttpEngine.cancel(cancelled);
        HttpEngine.free(freed);
        // unknown ids: 0 is never given, the freed id is gone
        HttpEngine.get(0, url + "/echo");
        // Calls on unknown handles throw nothing, and getResponseData gives null for them.
        HttpEngine.setHeader(freed, "X-Game", "x");
        assertNull(HttpEngine.getResponseData(0));
        assertNull(HttpEngine.getResponseData(freed));
        release.countDown();
        // Lets both slow requests finish, then waits for their threads so nothing is still in
        // flight.
        joinRequests();
        // The cancelled request still completed and keeps its body, but neither it nor the freed
        // one called back.
        assertArrayEquals("GET null ".getBytes(), HttpEngine.getResponseData(cancelled));
        assertEquals(0, callbacks(23L).size() + callbacks(24L).size());
        // The 404 request called back exactly once.
        assertEquals(1, callbacks(21L).size());
    }
}
