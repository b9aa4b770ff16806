/*
 * Tests FirebaseUtils and MyFirebaseMessagingService in a launched activity. Analytics events and
 * Crashlytics keys are checked through lines logged under the Firebase tag, rejected input through
 * the number of lines under CommonUtils.TAG, and token requests through the xlua lines that carry
 * script callbacks. The push test hands RemoteMessages to the service directly and reads back the
 * notifications it posted to NotificationManager.
 */
package lib.dorbetia.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.ActivityTest;
import com.unity3d.player.DerivedUnityPlayerActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.brisarex.lib.CommonUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

public class FirebaseTest extends ActivityTest {
    /** Ends the activity as Android does, so that the next launch connects billing again. */
    private static int reported() {
        // Number of lines logged under CommonUtils.TAG; the analytics test expects it to rise by
        // one for each rejected call.
        return logs(CommonUtils.TAG).size();
    }

    @Test
    public void analytics() throws Exception {
        // Numbers keep their type: 3000000000 exceeds an int and stays a long, 1.5 stays a double,
        // and the logged map is sorted by key.
        FirebaseUtils.logEvent("level_up", "{\"i\":3,\"l\":3000000000,\"d\":1.5,\"b\":true,\"s\":\"x\"}");
        assertEquals("logEvent level_up {b=true, d=1.5, i=3, l=3000000000, s=x}", lastLog("Firebase"));
        int errors = reported();
        // A nested object, text that is not JSON and a timeout that is not a number are each
        // rejected and reported, and none logs an event, so the last event is still level_up.
        FirebaseUtils.logEvent("nested", "{\"s\":\"x\",\"o\":{}}");
        FirebaseUtils.logEvent("text", "not json");
        FirebaseUtils.setTimeout("soon");
        assertEquals(errors + 3, reported());
        assertEquals("logEvent level_up {b=true, d=1.5, i=3, l=3000000000, s=x}", lastLog("Firebase"));

        JSONObject info = new JSONObject(FirebaseUtils.getInfo());
        assertFalse(info.getString("instanceId").isEmpty());
        assertEquals("21.0.0", info.getString("versionCode"));
    }

    @Test
    public void crashlytics() {
        // Custom keys keep their input order, unlike analytics parameters; the whole call is
        // refused when any value is an array or object, so s=b is never applied.
        FirebaseUtils.crashlyticsSetCustomKeyValues("{\"s\":\"a\",\"b\":true,\"i\":1,\"l\":3000000000,\"d\":1.5}");
        assertEquals("crashlytics setCustomKeys {s=a, b=true, i=1, l=3000000000, d=1.5}", lastLog("Firebase"));
        FirebaseUtils.crashlyticsSetCustomKeyValues("{\"s\":\"b\",\"o\":[]}");
        assertEquals("crashlytics setCustomKeys {s=a, b=true, i=1, l=3000000000, d=1.5}", lastLog("Firebase"));

        // A script exception is recorded as a Throwable whose message is the error and whose stack
        // frames take their file names, in order, from the newline-separated trace lines.
        FirebaseUtils.crashlyticsRecordScriptsException("boom", "main.lua:3\nutil.lua:7");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Firebase");
        Throwable recorded = items.get(items.size() - 1).throwable;
        assertEquals("boom", recorded.getMessage());
        assertEquals("main.lua:3", recorded.getStackTrace()[0].getFileName());
        assertEquals("util.lua:7", recorded.getStackTrace()[1].getFileName());
    }

    @Test
    public void push() throws Exception {
        // The token answer is a local call with [success, token], followed by the release of
        // callback 31.
        FirebaseUtils.reqFcmToken(31);
        List<String> script = logs("xlua");
        assertEquals("release 31", script.get(script.size() - 1));
        JSONArray answer = new JSONArray(script.get(script.size() - 2).substring("local 31 ".length()));
        assertTrue(answer.getBoolean(0));
        assertFalse(answer.getString(1).isEmpty());

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Three messages arrive: one with data and a body, one with no data and no body, and one
        // carrying the af-uinstall-tracking key; only the first posts a notification.
        service.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("room", "7"), "Title", "Body"));
        service.onMessageReceived(new RemoteMessage("fcm", null, "Title", null));
        service.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("af-uinstall-tracking", "1"), "Title", "Body"));
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(DerivedUnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        // The notification opens DerivedUnityPlayerActivity with the message data, as JSON, in the
        // _firebase_remote_message extra.
        assertEquals("{\"room\":\"7\"}", open.getStringExtra("_firebase_remote_message"));

        // The clock moves on before the second message; both notifications are then expected to be
        // posted, each opening with its own data.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        service.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("action", "gift"), "Gift", "Body"));
        posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification n : posted) {
            String data = shadowOf(n.contentIntent).getSavedIntent().getStringExtra("_firebase_remote_message");
            assertEquals(shadowOf(n).getContentTitle().equals("Gift") ? "{\"action\":\"gift\"}" : "{\"room\":\"7\"}", data);
        }

        String[] token = new String[1];
        // A callback registered under MyFirebaseMessagingService-onNewToken gets the new token,
        // and the script host is told through the global androidOnNewFCMToken.
        CommonUtils.addLogicAppCallback("MyFirebaseMessagingService-onNewToken", (CommonUtils.P1Callback<String>) t -> token[0] = t);
        service.onNewToken("t2");
        assertEquals("t2", token[0]);
        assertEquals("global androidOnNewFCMToken [\"t2\"]", lastLog("xlua"));
    }
}
