/*
 * Checks ThinkingHelper end to end against a local HTTP server. Each test records calls, then
 * flushes and reads back the one JSON array body the server received. The @Before method starts
 * the server on a free loopback port and passes its URL, an app id and a time zone to config, so
 * config always runs before any tracking call. The queue shared between the server's handler
 * thread and the test carries each posted body back. The tests cover super properties, login and
 * logout, timed events, __Date conversion, turning tracking off, user operations and malformed
 * JSON.
 */
package lib.dorbetia.thinking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.ActivityTest;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThinkingHelperTest extends ActivityTest {
    private HttpServer server;
    /**
     * Filled on the server's handler thread and drained by flushed(); a blocking queue lets the
     * test wait for a post without extra locking.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();

    @Before
    public void server() throws Exception {
        // Port 0 asks the system for a free port, and the real port is read back with getAddress
        // when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 answers 200 with an empty body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The time zone set here decides how __Date values are printed in the first test.
        ThinkingHelper.config(new JSONObject().put("THINKING_SDK_APP_ID", "app1")
                .put("THINKING_SDK_SERVER_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/sync")
                .put("THINKING_SDK_TIME_ZONE", "Asia/Tokyo").toString());
    }

    @After
    public void stop() {
        // Each test starts its own server, so each one is stopped with no delay.
        server.stop(0);
    }

    private JSONArray flushed() throws Exception {
        ThinkingHelper.flush();
        // The body arrives from the server's thread, so the test waits up to five seconds; a null
        // means nothing was posted and fails with a clear message.
        String body = posts.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing posted", body);
        return new JSONArray(body);
    }

    @Test
    public void trackPostsEventWithSuperPropertiesAccountDateAndDuration() throws Exception {
        ThinkingHelper.setSuper("{\"channel\":\"gp\",\"tmp\":1}");
        // unsetSuper removes tmp, so getSuper holds only channel, and only channel is expected
        // among the event's properties.
        ThinkingHelper.unsetSuper("tmp");
        assertEquals("{\"channel\":\"gp\"}", ThinkingHelper.getSuper());
        ThinkingHelper.login("acc1");
        ThinkingHelper.timeEvent("battle");
        // The 0.001 tolerance on #duration needs the gap between timeEvent and track to be this
        // 1500 ms, giving 1.5 seconds.
        SystemClock.sleep(1500);
        // Values prefixed with __Date: are expected back as timestamps with milliseconds: a
        // literal date is reparsed and printed in the configured zone, and __Date:now becomes the
        // current time in the same pattern, while k passes through unchanged.
        ThinkingHelper.track("battle", "{\"at\":\"__Date:2024-01-02 03:04:05\",\"now\":\"__Date:now\",\"k\":\"v\"}");
        JSONArray sent = flushed();
        assertEquals(1, sent.length());
        JSONObject event = sent.getJSONObject(0);
        assertEquals("battle", event.getString("#event_name"));
        assertEquals("acc1", event.getString("#account_id"));
        JSONObject props = event.getJSONObject("properties");
        assertEquals("gp", props.getString("channel"));
        assertEquals("v", props.getString("k"));
        assertEquals(1.5, props.getDouble("#duration"), 0.001);
        SimpleDateFormat tokyo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // The literal is parsed in the JVM's default zone and printed in Asia/Tokyo; with a UTC
        // default, 2024-01-02 03:04:05 becomes 2024-01-02 12:04:05.000.
        assertEquals(tokyo.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05")), props.getString("at"));
        assertTrue(props.getString("now").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }

    @Test
    public void switchUserOpsIdsAndBadJson() throws Exception {
        // While tracking is off, the dropped event is never posted, which is why the count below
        // is seven and the first record is bad.
        ThinkingHelper.enableTrack(false);
        ThinkingHelper.track("dropped", "");
        ThinkingHelper.enableTrack(true);
        ThinkingHelper.login("acc2");
        // logout right after login clears the account, so no #account_id appears on later records.
        ThinkingHelper.logout();
        // Invalid JSON still sends the event, with empty properties, and logs a java exception
        // under the CommonUtils tag, as checked further down.
        ThinkingHelper.track("bad", "{oops");
        ThinkingHelper.userSet("{\"a\":1}");
        ThinkingHelper.userSetOnce("{\"b\":1}");
        ThinkingHelper.userAdd("{\"c\":2}");
        ThinkingHelper.userAppend("{\"d\":[\"x\"]}");
        ThinkingHelper.userUnset("a");
        ThinkingHelper.userDelete();
        JSONArray sent = flushed();
        // One track and six user operations give seven records, in call order.
        assertEquals(7, sent.length());
        assertEquals("bad", sent.getJSONObject(0).getString("#event_name"));
        assertEquals(0, sent.getJSONObject(0).getJSONObject("properties").length());
        assertFalse(sent.getJSONObject(0).has("#account_id"));
        String types = "";
        // Each #type is followed by a space, so the expected string also ends in a space.
        for (int i = 0; i < sent.length(); i++) types += sent.getJSONObject(i).getString("#type") + " ";
        assertEquals("track user_set user_setOnce user_add user_append user_unset user_del ", types);
        assertTrue(logs("CommonUtils").contains("java exception"));
        JSONObject info = new JSONObject(ThinkingHelper.getInfo());
        // getInfo reports the distinct id under getDistinctId and the app id under getToken, and
        // the same id must be stamped on the posted records.
        assertEquals(ThinkingHelper.getId(), info.getString("getDistinctId"));
        assertEquals(ThinkingHelper.getId(), sent.getJSONObject(0).getString("#distinct_id"));
        assertEquals("app1", info.getString("getToken"));
    }
}
