/*
 * Exercises ArgoSupport: client id persistence, storing and loading module configs, building
 * request bodies and parsing module answers, and the HTTP post that reports back through the
 * native queryCallback. ShadowArgoSupport catches that callback in static fields together with
 * whether it ran on the main thread. The post and config store finish on other threads, so the
 * tests poll with a deadline, idling the main looper between polls because the callback is
 * delivered there.
 */
package com.yy.argo.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArgoTest.ShadowArgoSupport.class)
public class ArgoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Keeps what reaches the native queryCallback, and on which thread. */
    @Implements(ArgoSupport.class)
    public static class ShadowArgoSupport {
        /**
         * Static fields shared by every test; setUp clears traceId and result so a stale answer
         * can't satisfy the wait.
         */
        static String traceId;
        static Map<String, String> result;
        static boolean onMainThread;

        @Implementation
        protected static void queryCallback(String id, Map<String, String> answer) {
            traceId = id;
            result = answer;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @Before
    public void setUp() {
        ShadowArgoSupport.traceId = null;
        ShadowArgoSupport.result = null;
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each time so a callback posted
     * there gets to run.
     */
    private static void awaitCallback() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowArgoSupport.result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ShadowArgoSupport.result);
    }

    @Test
    public void initLoadsTheLibraryAndTheClientIdIsKept() {
        assertTrue(Argo.init(context));
        String id = ArgoSupport.getClientId(context);
        // assertSame shows the second call hands back the same String instance rather than reading
        // a new one.
        assertSame(id, ArgoSupport.getClientId(context));
        // The id is kept in the "libargo" preferences under "clientid".
        assertEquals(id, context.getSharedPreferences("libargo", Context.MODE_PRIVATE).getString("clientid", null));
    }

    @Test
    public void storedConfigsLoadBack() throws InterruptedException {
        Map<String, String> config = new HashMap<>();
        config.put("a", "1");
        config.put("b", "2");
        // The store finishes off the calling thread, so the load is retried for up to 10 s until
        // the map shows up.
        ArgoSupport.storeConfigs(context, "video", config);
        long deadline = System.currentTimeMillis() + 10000;
        while (ArgoSupport.loadConfigs(context, "video").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(config, ArgoSupport.loadConfigs(context, "video"));
        // A module never stored loads as an empty map, not null.
        assertTrue(ArgoSupport.loadConfigs(context, "unknown").isEmpty());
    }

    @Test
    public void requestBodyAndModuleParsing() throws Exception {
        JSONObject body = new JSONObject(ArgoSupport.parseRequestBody("video", Collections.singletonMap("os", "android")));
        assertEquals("all", body.getString("scope"));
        assertEquals("video", body.getString("module"));
        assertEquals("android", body.getJSONObject("profiles").getString("os"));

        Map<String, String> expected = new HashMap<>();
        expected.put("k1", "v1");
        // A key given twice keeps its last value: k2 ends as v3.
        expected.put("k2", "v3");
        assertEquals(expected, ArgoSupport.parseModule(
                "{\"code\":0,\"configs\":[[0,0,\"k1\",\"v1\"],[0,0,\"k2\",\"v2\"],[0,0,\"k2\",\"v3\"]]}"));

        // Each malformed answer comes back as a map whose "Error" entry names where parsing
        // stopped; a string code "0" gets past the code check and fails on the non-array configs.
        assertEquals("Response null exception!", ArgoSupport.parseModule("").get("Error"));
        assertEquals("Init parsing error", ArgoSupport.parseModule("[").get("Error"));
        assertEquals("Parsing configs error", ArgoSupport.parseModule("{\"code\":0}").get("Error"));
        assertEquals("Parsing code error", ArgoSupport.parseModule("{\"configs\":[]}").get("Error"));
        assertEquals("Parsing code value error", ArgoSupport.parseModule("{\"code\":1,\"configs\":[]}").get("Error"));
        assertEquals("Parsing configs value exception!", ArgoSupport.parseModule("{\"code\":\"0\",\"configs\":1}").get("Error"));
        assertEquals("Parsing configs array value exception!",
                ArgoSupport.parseModule("{\"code\":0,\"configs\":[1]}").get("Error"));
        // One short entry spoils the whole answer: the result is the error alone, with no k1.
        assertEquals(Collections.singletonMap("Error", "Parsing configs array string value exception!"),
                ArgoSupport.parseModule("{\"code\":0,\"configs\":[[0,0,\"k1\",\"v1\"],[0,0]]}"));
    }

    @Test
    public void postAnswerReachesQueryCallbackOnTheMainThread() throws Exception {
        // Binding port 0 lets the system pick a free port, read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] received = new String[2];
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            received[0] = bytes.toString(StandardCharsets.UTF_8);
            received[1] = exchange.getRequestHeaders().getFirst("X-Trace");
            byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            // A 503 still carries a body, to show the body is passed on even when the status is
            // not 200.
            exchange.sendResponseHeaders(503, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/argo";
            ArgoSupport.post(context, "trace1", url, Collections.singletonMap("X-Trace", "t"), "{\"module\":\"video\"}");
            // The server is stopped in finally, so a wait that times out doesn't leave it running.
            awaitCallback();
        } finally {
            server.stop(0);
        }
        assertEquals("trace1", ShadowArgoSupport.traceId);
        assertTrue(ShadowArgoSupport.onMainThread);
        // The status arrives as the string "503" under "code", and the body as "resp".
        assertEquals("503", ShadowArgoSupport.result.get("code"));
        assertEquals("{\"code\":0}", ShadowArgoSupport.result.get("resp"));
        assertEquals("{\"module\":\"video\"}", received[0]);
        assertEquals("t", received[1]);
    }

    @Test
    public void refusedConnectionAnswersMinus1000() throws Exception {
        int port;
        // Binding a free port and closing it at once leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ArgoSupport.post(context, "trace2", "http://127.0.0.1:" + port + "/", Collections.emptyMap(), "{}");
        awaitCallback();
        assertEquals("trace2", ShadowArgoSupport.traceId);
        // A failed connection is answered with code "-1000", still with a "resp" entry.
        assertEquals("-1000", ShadowArgoSupport.result.get("code"));
        assertNotNull(ShadowArgoSupport.result.get("resp"));
    }
}
