/*
 * Tests ThunderSoLoader's download of the native library against a local HttpServer. The server
 * answers with a zip holding libthunder.so and a .sha1 file whose first line is the zip's SHA-1
 * and whose second line is the library's. The tests cover a good download that installs and loads,
 * a wrong sum or a dead host reporting failure, a library failing its sum or its unzip not being
 * left on disk, and a second caller joining a pending download. The server waits on gate before
 * each answer so a download can be held open; the @After hook joins the loader's thread and
 * empties files/thunder so tests do not see each other's library.
 */
package com.pelmezo.livesdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelmezo.livesdk.IThunderLibDownloadStatusCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * https://sofiles.example/ is routed to a local server; the report host does not resolve here.
 */
@RunWith(RobolectricTestRunner.class)
public class ThunderSoLoaderTest {
    /**
     * The loader requests NAME.zip and NAME.sha1 for this ABI, and the server looks both up in
     * files.
     */
    private static final String ABI = "arm64-v8a";
    private static final String NAME = "/thunderbolt-3.8.13.4-" + ABI;
    private static final Map<String, byte[]> files = new HashMap<>();
    private static String sofilesTarget;
    private static int serverPort;
    /**
     * A count of 0 lets every request through. volatile so the server thread sees a latch that a
     * test replaces.
     */
    private static volatile CountDownLatch gate = new CountDownLatch(0);

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Records callback events in order, and done drops on failed or success. CopyOnWriteArrayList
     * because the callbacks may run on another thread while the test reads the list.
     */
    private static class Callback implements IThunderLibDownloadStatusCallback {
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);

        public void onLibDownloading() {
            events.add("downloading");
        }

        public void onLibDownloadFailed() {
            events.add("failed");
            done.countDown();
        }

        public void onLibDownloadSuccess() {
            events.add("success");
            done.countDown();
        }

        /**
         * Returns the last event once the download has ended, failing the test if that takes more
         * than 30 seconds.
         */
        String await() throws InterruptedException {
            assertTrue(done.await(30, TimeUnit.SECONDS));
            return events.get(events.size() - 1);
        }
    }

    @BeforeClass
    public static void routeSofilesToALocalServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 with no body (length -1), which is how a missing file
            // reaches the loader.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // The server was bound to port 0, so the port it actually got is read back after start.
        serverPort = server.getAddress().getPort();
        // A URL stream handler factory can be set only once per JVM, hence @BeforeClass. Only
        // https is redirected, to sofilesTarget plus the same path, and any other https host fails
        // with IOException. Returning null keeps the default handler for other protocols,
        // including the http that the redirect itself opens, so the redirect does not loop.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"sofiles.example".equals(url.getHost())) {
                    throw new IOException("no route to " + url.getHost());
                }
                return new URL(sofilesTarget + url.getPath()).openConnection();
            }
        });
    }

    @After
    public void waitForTheDownloadThreadAndRemoveTheLibrary() throws InterruptedException {
        // The loader's download thread is read from its private static field and joined, so a
        // download has finished writing before its files are deleted.
        Thread thread = ReflectionHelpers.getStaticField(ThunderSoLoader.class, "sDownloadThread");
        if (thread != null) {
            thread.join();
        }
        // listFiles returns null when files/thunder does not exist, so an empty array stands in
        // for it.
        File[] libs = new File(context.getFilesDir(), "thunder").listFiles();
        for (File lib : libs == null ? new File[0] : libs) {
            lib.delete();
        }
    }

    private static String sha1(byte[] data) throws Exception {
        return ThunderSoLoader.bytesToHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    /**
     * Zips the library as the single entry libthunder.so and serves that zip with the library's
     * own sum.
     */
    private static void serve(byte[] so) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("libthunder.so"));
            out.write(so);
        }
        serve(zip.toByteArray(), sha1(so));
    }

    private static void serve(byte[] zip, String soSum) throws Exception {
        files.put(NAME + ".zip", zip);
        // sofilesTarget is set again here because the unreachable-host case points it at a closed
        // port.
        files.put(NAME + ".sha1", (sha1(zip) + "\n" + soSum + "\n").getBytes(StandardCharsets.UTF_8));
        sofilesTarget = "http://127.0.0.1:" + serverPort;
    }

    @Test
    public void downloadChecksUnzipsAndTheLibraryThenLoads() throws Exception {
        // A real shared object from the running JDK, so loadLibs can succeed once the file is
        // installed.
        byte[] so = Files.readAllBytes(Path.of(System.getProperty("java.home"), "lib", "libsyslookup.so"));
        serve(so);
        assertFalse(ThunderSoLoader.soFilesDownloaded(context, ABI));
        assertFalse(ThunderSoLoader.loadLibs(context));

        Callback callback = new Callback();
        // The first call starts a download and returns false, and its callback hears downloading
        // then success. Once the library is in place, a second call returns true and still reports
        // success.
        assertFalse(ThunderSoLoader.downloadSoFiles(context, ABI, callback));
        assertEquals("success", callback.await());
        assertEquals(List.of("downloading", "success"), callback.events);
        assertTrue(new File(context.getFilesDir(), "thunder/libthunder.so").exists());
        assertTrue(ThunderSoLoader.soFilesDownloaded(context, ABI));
        assertTrue(ThunderSoLoader.loadLibs(context));

        Callback again = new Callback();
        assertTrue(ThunderSoLoader.downloadSoFiles(context, ABI, again));
        assertEquals("success", again.await());
    }

    @Test
    public void aBadSumOrAnUnreachableHostReportsFailure() throws Exception {
        serve(new byte[]{1, 2, 3});
        // Replaces the sum file with a single wrong line, so the zip fails its check.
        files.put(NAME + ".sha1", (sha1(new byte[]{4}) + "\n").getBytes(StandardCharsets.UTF_8));
        Callback badSum = new Callback();
        ThunderSoLoader.downloadSoFiles(context, ABI, badSum);
        assertEquals("failed", badSum.await());
        assertFalse(ThunderSoLoader.soFilesDownloaded(context, ABI));
        // Called by hand so the failed attempt's thread ends before the next download starts.
        waitForTheDownloadThreadAndRemoveTheLibrary();

        // The socket is closed at once, leaving a port nothing listens on, so the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            sofilesTarget = "http://127.0.0.1:" + closed.getLocalPort();
        }
        Callback unreachable = new Callback();
        ThunderSoLoader.downloadSoFiles(context, ABI, unreachable);
        assertEquals("failed", unreachable.await());
        assertFalse(ThunderSoLoader.soFilesDownloaded(context, ABI));
    }

    @Test
    public void aLibraryThatFailsItsSumOrItsUnzipIsNotLeftInstalled() throws Exception {
        byte[] so = {1, 2, 3};
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("libthunder.so"));
            out.write(so);
            out.putNextEntry(new ZipEntry("libextra.so"));
            // Seeded random bytes barely compress, so the second entry fills most of the zip and
            // the halfway cut lands inside it, after libthunder.so.
            byte[] extra = new byte[4096];
            new Random(1).nextBytes(extra);
            out.write(extra);
        }
        byte[] cutInTheSecondEntry = Arrays.copyOf(zip.toByteArray(), zip.size() / 2);
        // Two bad cases in turn: the whole zip with a library sum that does not match, and the cut
        // zip with the right sum. In neither may libthunder.so stay on disk.
        for (Object[] served : new Object[][] {{zip.toByteArray(), sha1(new byte[] {4})}, {cutInTheSecondEntry, sha1(so)}}) {
            serve((byte[]) served[0], (String) served[1]);
            Callback callback = new Callback();
            ThunderSoLoader.downloadSoFiles(context, ABI, callback);
            assertEquals("failed", callback.await());
            assertFalse(ThunderSoLoader.soFilesDownloaded(context, ABI));
            assertFalse(new File(context.getFilesDir(), "thunder/libthunder.so").exists());
            waitForTheDownloadThreadAndRemoveTheLibrary();
        }
    }

    @Test
    public void callersJoiningADownloadStartedWithoutACallbackHearItsEnd() throws Exception {
        serve(new byte[] {1, 2, 3});
        // With the gate closed, the first call, which has no callback, starts a download that
        // cannot finish. The second call, made while it is pending, returns false and must still
        // hear success once the gate opens.
        gate = new CountDownLatch(1);
        assertFalse(ThunderSoLoader.downloadSoFiles(context, ABI, null));
        Callback joining = new Callback();
        assertFalse(ThunderSoLoader.downloadSoFiles(context, ABI, joining));
        gate.countDown();
        assertEquals("success", joining.await());
    }
}
