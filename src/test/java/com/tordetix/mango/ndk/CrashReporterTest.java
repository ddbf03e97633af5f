/*
 * Checks that crash reports reach the URL in AppInfo.crashReportUrl. These are native dumps found
 * in the app's files directory when the activity starts, and the stack traces of Java crashes. A
 * loopback HttpServer records every posted body. The upload threads are joined by name before the
 * tests check what arrived and which files remain.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tordetix.mango.AppInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import mango.host.MangoRunner;
import mango.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MangoRunner.class)
public class CrashReporterTest {
    private HttpServer server;

    @After
    public void stopServer() {
        // Stopped with no delay so the next test can bind its own server; the field is null when a
        // test never started one.
        if (server != null) server.stop(0);
    }

    /** A loopback server that keeps every body posted to it; AppInfo.crashReportUrl points at it. */
    List<String> reportServer() throws Exception {
        // A Vector, because the server's handler threads add to it while the test thread reads it.
        List<String> bodies = new Vector<>();
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // Length -1 sends a response with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        AppInfo.crashReportUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return bodies;
    }

    /**
     * Writes "dump <name>" into the files directory, so a test can tell which file was posted.
     */
    static File dump(String name) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), ("dump " + name).getBytes()).toFile();
    }

    /**
     * Uploads run on their own threads, so each thread named CrashReporter.Upload is waited for up
     * to 5 s before results are checked.
     */
    static void joinUploads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("CrashReporter.Upload")) t.join(5000);
    }

    @Test
    public void startSendsNativeDumpsAndDeletesThem() throws Exception {
        List<String> bodies = reportServer();
        File dmp = dump("a.dmp"), other = dump("a.txt");
        Start.activity(false);
        joinUploads();
        // Only the .dmp file is sent and removed after its upload; the .txt file is neither sent
        // nor deleted.
        assertEquals(List.of("dump a.dmp"), bodies);
        assertFalse(dmp.exists());
        assertTrue(other.exists());
    }

    @Test
    public void dumpStaysWhileTheServerIsDown() throws Exception {
        // The socket only finds a free loopback port and is closed at the end of the block, so
        // nothing listens there when the upload runs.
        try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppInfo.crashReportUrl = "http://127.0.0.1:" + down.getLocalPort() + "/";
        }
        File dmp = dump("b.dmp");
        Start.activity(false);
        joinUploads();
        // A failed upload leaves the dump in place.
        assertTrue(dmp.exists());
    }

    /** What the handler the activity installs for uncaught exceptions sends before it exits. */
    @Test
    public void javaCrashSendsItsStackTrace() throws Exception {
        List<String> bodies = reportServer();
        CrashReporter.reportJavaCrash(new IllegalStateException("boom"));
        // The body is read with no join, so the report has been answered by the time
        // reportJavaCrash returns. It starts with the exception line, followed by the calling
        // frame in this test.
        assertTrue(bodies.get(0), bodies.get(0).startsWith("java.lang.IllegalStateException: boom\n\tat com.tordetix.mango.ndk.CrashReporterTest.javaCrash"));
    }
}
