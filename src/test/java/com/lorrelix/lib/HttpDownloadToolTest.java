/*
 * Runs a real HttpServer on a free loopback port for each test and calls CommonInterface.HttpData
 * and DownloadFile against it, waiting for replies in the engine log. The handler records every
 * request, answers /missing with 404, /bin with BIN, /file with 20000 zero bytes and any other
 * path with short JSON text. Each 200 body goes out in two halves; for /file the second half waits
 * on the latch rest, so a test can look at a download midway.
 */
package com.lorrelix.lib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.ActivityTest;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpDownloadToolTest extends ActivityTest {
    private static final byte[] BIN = {0, 1, 2, (byte) 255};
    /**
     * One line per request: method, URI, Content-type, X-Key and body, with null for an absent
     * header; server threads add and the test thread reads.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Client ports of /missing requests; the same port twice means the client reused one
     * connection.
     */
    private final List<Integer> missingFrom = new CopyOnWriteArrayList<>();
    private final CountDownLatch rest = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor, so the /file handler waiting on rest does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-type")
                    + " " + ex.getRequestHeaders().getFirst("X-Key") + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String path = ex.getRequestURI().getPath();
            byte[] body = path.equals("/bin") ? BIN : path.equals("/file") ? new byte[20000] : "{\"a\":\"\u0628\"}".getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", path.equals("/json") ? "application/json" : "application/octet-stream");
            if (path.equals("/missing")) {
                missingFrom.add(ex.getRemoteAddress().getPort());
                // The 404 declares and sends a 2-byte body, then closes the exchange.
                ex.sendResponseHeaders(404, 2);
                ex.getResponseBody().write(BIN, 0, 2);
                ex.close();
                return;
            }
            // The full length goes out as Content-Length before any body, so the client knows the
            // total while only the first half has arrived.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (path.equals("/file")) rest.await(5, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Opens the latch first so a /file handler still waiting can finish before the server
        // stops.
        rest.countDown();
        server.stop(0);
    }

    /** The newest engine message for tag whose response has funcName, waited for up to 10 s. */
    private static JSONObject reply(String tag, String funcName) throws Exception {
        // Polls every 10 ms for up to 10 s, keeping the newest matching line from each pass.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            JSONObject last = null;
            for (String l : logs("Unity")) {
                JSONObject m = new JSONObject(l.substring(l.indexOf('{')));
                // funcName sits inside the response string, so in the raw line its quotes are
                // escaped; this literal builds that escaped form.
                if (tag.equals(m.optString("tag")) && l.contains("\\\"funcName\\\":\\\"" + funcName)) last = m;
            }
            if (last != null) return last;
        }
        throw new AssertionError("no " + funcName + " for " + tag);
    }

    private static JSONObject response(JSONObject m) throws Exception {
        return new JSONObject(m.getString("response"));
    }

    @Test
    public void httpDataGetsTextWithParamsAsQuery() throws Exception {
        assertTrue(CommonInterface.HttpData("{\"tag\":\"get\",\"url\":\"" + base + "/json?x=1\",\"params\":{\"y\":\"b c\"},\"millisecStep\":-1}"));
        JSONObject m = reply("get", "success");
        JSONObject progress = response(reply("get", "progress"));
        // The progress reply covers the whole 10-byte body.
        assertEquals(10, progress.getLong("total"));
        assertEquals(10, progress.getLong("current"));
        assertEquals(1, m.getInt("status"));
        assertEquals("{\"a\":\"\u0628\"}", m.getString("message"));
        assertFalse(response(m).getBoolean("isBase64Binary"));
        assertEquals(base + "/json?x=1", response(m).getString("url"));
        // params are appended to the query with form encoding, the space becoming +; a GET sends
        // no Content-type, X-Key or body.
        assertEquals("GET /json?x=1&y=b+c null null ", seen.get(0));
    }

    @Test
    public void httpDataPostsBodyWithHeadersAndGivesBinaryAsBase64() throws Exception {
        CommonInterface.HttpData("{\"tag\":\"post\",\"url\":\"" + base + "/json\",\"method\":\"post\",\"params\":\"p=1\","
                + "\"header\":{\"Content-type\":\"application/x-www-form-urlencoded\",\"X-Key\":\"v\"}}");
        reply("post", "success");
        // The given Content-type gains "; charset=utf-8", the custom header reaches the server,
        // and string params go out as the raw body.
        assertEquals("POST /json application/x-www-form-urlencoded; charset=utf-8 v p=1", seen.get(0));

        CommonInterface.HttpData("{\"tag\":\"bin\",\"url\":\"" + base + "/bin\"}");
        JSONObject m = reply("bin", "success");
        // An octet-stream body comes back as Base64 with isBase64Binary set.
        assertTrue(response(m).getBoolean("isBase64Binary"));
        assertArrayEquals(BIN, Base64.decode(m.getString("message"), Base64.DEFAULT));
    }

    @Test
    public void httpDataFailuresCarryTheUrl() throws Exception {
        CommonInterface.HttpData("{\"tag\":\"404\",\"url\":\"" + base + "/missing\"}");
        JSONObject m = reply("404", "failure");
        assertEquals(-1, m.getInt("status"));
        assertEquals(base + "/missing", response(m).getString("url"));
        // The error reply is closed, so the next request reuses its connection.
        Thread.sleep(200);
        CommonInterface.HttpData("{\"tag\":\"404 again\",\"url\":\"" + base + "/missing\"}");
        reply("404 again", "failure");
        assertEquals(missingFrom.get(0), missingFrom.get(1));

        // With the server gone the request is refused, and the failure still names the url.
        server.stop(0);
        CommonInterface.HttpData("{\"tag\":\"refused\",\"url\":\"" + base + "/json\"}");
        assertEquals(base + "/json", response(reply("refused", "failure")).getString("url"));

        // Without a tag the call is rejected at once and returns false.
        assertFalse(CommonInterface.HttpData("{\"url\":\"" + base + "/json\"}"));
    }

    @Test
    public void downloadFileAppearsWhenWholeBodyArrived() throws Exception {
        File file = new File(activity.getCacheDir(), "new/dir/f.bin");
        assertTrue(CommonInterface.DownloadFile("{\"tag\":\"file\",\"url\":\"" + base + "/file\",\"path\":\"" + file + "\"}"));
        JSONObject progress = response(reply("file", "progress"));
        assertEquals(20000, progress.getLong("total"));
        // At this point at most the first 10000 bytes, half the body, can have arrived.
        assertTrue(progress.getLong("current") > 0 && progress.getLong("current") <= 10000);
        assertFalse(file.exists());
        // Data is written to the path plus .temp; the real file appears only once the body is
        // complete.
        assertTrue(new File(file + ".temp").exists());
        rest.countDown();
        // Success carries the absolute path as its message, and the temp file is gone.
        assertEquals(file.getAbsolutePath(), reply("file", "success").getString("message"));
        assertEquals(20000, Files.size(file.toPath()));
        assertFalse(new File(file + ".temp").exists());
    }

    @Test
    public void downloadFileFailureLeavesNoFile() throws Exception {
        File file = new File(activity.getCacheDir(), "gone.bin");
        CommonInterface.DownloadFile("{\"tag\":\"nofile\",\"url\":\"" + base + "/missing\",\"path\":\"" + file + "\"}");
        assertEquals(base + "/missing", response(reply("nofile", "failure")).getString("url"));
        // A failed download leaves neither the file nor its temp behind.
        assertFalse(file.exists() || new File(file + ".temp").exists());
        Thread.sleep(200);
        CommonInterface.DownloadFile("{\"tag\":\"nofile again\",\"url\":\"" + base + "/missing\",\"path\":\"" + file + "\"}");
        reply("nofile again", "failure");
        assertEquals(missingFrom.get(0), missingFrom.get(1));
    }
}
