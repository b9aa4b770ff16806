/*
 * Exercises CommonUtils and AlarmReceiver through the static entry points the scripts call, inside
 * the activity that ActivityTest provides. Script callbacks are observed through the xlua log,
 * whose lines read "global name [args]", "local id [args]" or "release id". Logic events are
 * observed through the seen list, which registered callbacks fill. The tests drive the system side
 * through Robolectric shadows: permission dialogs, activity results, sticky broadcasts, alarms,
 * notifications, package queries and started intents. The alarm test also points ThinkingHelper at
 * its own local server to capture the record that a fired alarm tracks.
 */
package org.brisarex.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.BatteryManager;
import android.os.Bundle;
import androidx.core.content.FileProvider;
import com.lorrelix.lib.CommonInterface;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.ActivityTest;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import lib.dorbetia.thinking.ThinkingHelper;
import org.json.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs of org.brisarex.lib.CommonUtils and AlarmReceiver, called as the scripts call them. */
public class BridgeJobsTest extends ActivityTest {
    /**
     * Records, in order, which callbacks ran; JUnit makes a new instance per test, so every test
     * starts with an empty list.
     */
    private final List<String> seen = new ArrayList<>();

    /** Ends the activity as Android does, so the next test's start sets up the SDKs again. */
    private void on(String event) {
        // Registers a repeating callback that records the text after the first dash, so
        // AppActivity-onPause records onPause; a name with no dash, like e, records itself,
        // because indexOf gives -1 and substring(0) keeps the whole string.
        CommonUtils.addLogicAppCallback(event, (CommonUtils.EmptyCallback) () -> seen.add(event.substring(event.indexOf('-') + 1)));
    }

    @Test
    public void scriptCallsReachHostAsOneJsonArray() throws Exception {
        // The expected log shows every argument, including the nested JSONArray, joined into one
        // JSON array after the function name.
        assertTrue(CommonUtils.callScriptFunction("f", 1, "a", new JSONArray("[2,3]")));
        // The plain local call logs the call and then a release line for the same id, while the
        // NotRelease form logs no release; that is why four lines are expected in this order.
        CommonUtils.callLocalScriptFunction(5, true);
        CommonUtils.callLocalScriptFunctionNotRelease(6, "x");
        // Only the tail of the log is compared, so lines written before these calls do not matter.
        List<String> l = logs("xlua");
        assertEquals(Arrays.asList("global f [1,\"a\",[2,3]]", "local 5 [true]", "release 5", "local 6 [\"x\"]"),
                l.subList(l.size() - 4, l.size()));
    }

    @Test
    public void logicEventsRunOnceCallbacksOnceInOrder() {
        // The once callback is registered before the repeating one, so it runs first and only on
        // the first trigger, giving once, e, e.
        CommonUtils.addLogicAppCallbackOnce("e", (CommonUtils.EmptyCallback) () -> seen.add("once"));
        on("e");
        CommonUtils.triggerLogicAppCallbacks("e");
        CommonUtils.triggerLogicAppCallbacks("e");
        // The P1, P2 and P3 callback types take one, two and three trigger arguments, which
        // concatenation turns into 1, 12 and 123.
        CommonUtils.addLogicAppCallback("e1", (CommonUtils.P1Callback<Integer>) a -> seen.add("" + a));
        CommonUtils.addLogicAppCallback("e2", (CommonUtils.P2Callback<Integer, Integer>) (a, b) -> seen.add("" + a + b));
        CommonUtils.addLogicAppCallback("e3", (CommonUtils.P3Callback<Integer, Integer, Integer>) (a, b, c) -> seen.add("" + a + b + c));
        CommonUtils.triggerLogicAppCallbacks("e1", 1);
        CommonUtils.triggerLogicAppCallbacks("e2", 1, 2);
        CommonUtils.triggerLogicAppCallbacks("e3", 1, 2, 3);
        assertEquals(Arrays.asList("once", "e", "e", "1", "12", "123"), seen);
    }

    @Test
    public void activityForwardsEventsUnderAppActivityNames() {
        for (String e : new String[] {"onPause", "onStop", "onRestart", "onStart", "onResume", "onLowMemory", "onDestroy"}) {
            // Each lifecycle event is forwarded under the name AppActivity-<event>, which on()
            // strips back to the event name.
            on("AppActivity-" + e);
        }
        CommonUtils.addLogicAppCallback("AppActivity-onNewIntent", (CommonUtils.P1Callback<Intent>) i -> seen.add(i.getAction()));
        CommonUtils.addLogicAppCallback("AppActivity-onActivityResult",
                (CommonUtils.P3Callback<Integer, Integer, Intent>) (r, c, d) -> seen.add("result" + r + c));
        CommonUtils.addLogicAppCallback("AppActivity-onRequestPermissionsResult",
                (CommonUtils.P3Callback<Integer, String[], int[]>) (r, p, g) -> seen.add("perm" + r + p[0] + g[0]));
        // This chain yields onPause, onStop, onRestart, onStart and onResume, since restart leads
        // back through onStart; newIntent then hands the link intent to its callback.
        controller.pause().stop().restart().resume().newIntent(new Intent("link"));
        activity.onLowMemory();
        activity.startActivityForResult(new Intent("pick"), 3);
        // Request code 3 and result code 4 reach the callback, which records them as result34.
        shadowOf(activity).receiveResult(new Intent("pick"), 4, null);
        activity.onRequestPermissionsResult(7, new String[] {"p"}, new int[] {0});
        // The second pause and stop are recorded again before onDestroy.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume", "link", "onLowMemory",
                "result34", "perm7p0", "onPause", "onStop", "onDestroy"), seen);
    }

    @Test
    public void errorHelpersRunFinallyAndHandOverTheThrowable() throws Exception {
        // tryLogic catches the throw and still runs the second block, recording finally;
        // tryLogicExcept hands the exception to its handler, which records its message b.
        CommonUtils.tryLogic(() -> { throw new IllegalStateException("a"); }, () -> seen.add("finally"));
        CommonUtils.tryLogicExcept(() -> { throw new IllegalStateException("b"); }, e -> seen.add(e.getMessage()));
        CompletableFuture<Thread> worker = new CompletableFuture<>();
        // The handler receives the throwable on the worker thread, and completing the future with
        // that thread lets the test prove the work left the calling thread.
        CommonUtils.executeInAnotherThread(() -> { throw new IllegalStateException("c"); }, e -> worker.complete(Thread.currentThread()));
        assertNotSame(Thread.currentThread(), worker.get(5, TimeUnit.SECONDS));
        // The worker's handler adds nothing to seen, so the list holds only the two results from
        // the calling thread.
        assertEquals(Arrays.asList("finally", "b"), seen);
    }

    @Test
    public void manifestMetaDataStringsAndBase64() {
        // The forms without an activity read the app's manifest metadata; the default's type picks
        // the String, boolean or int lookup, and the default is returned when the key is absent.
        assertEquals("adjust-app-token", CommonUtils.getMetaData("ADJUST_APP_TOKEN", "d"));
        assertTrue(CommonUtils.getMetaData("ADJUST_USE_SANDBOX", false));
        assertEquals(7, CommonUtils.getMetaData("absent", 7));
        assertEquals("d", CommonUtils.getMetaData(activity, "absent", "d"));
        // The declared value false wins over the default true.
        assertFalse(CommonUtils.getMetaData(activity, "facebook_debug", true));
        assertEquals(8, CommonUtils.getMetaData(activity, "absent", 8));
        assertEquals("Card Game", CommonUtils.getStringData("app_name"));
        // init is public and static while _initPermissionLogic is not, so the check answers true
        // and then false.
        assertTrue(CommonUtils.isMethodStaticAndPublic("org.brisarex.lib.CommonUtils", "init"));
        assertFalse(CommonUtils.isMethodStaticAndPublic("org.brisarex.lib.CommonUtils", "_initPermissionLogic"));
        // Nesting the two base64 calls gives back the original bytes, so one call encodes and the
        // other decodes.
        assertEquals("hello", new String(CommonUtils.base64(CommonUtils.base64("hello".getBytes()))));
    }

    @Test
    public void requestPermissionsAnswersTheScriptCallback() {
        // CAMERA is granted up front, so request 11 answers true at once, and the combined request
        // 12 asks only for RECORD_AUDIO.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        CommonUtils.requestPermissions("android.permission.CAMERA", 11);
        // Several permissions are joined with &; the answer is true only if all of them are
        // granted, so the denied RECORD_AUDIO makes request 12 false.
        CommonUtils.requestPermissions("android.permission.CAMERA&android.permission.RECORD_AUDIO", 12);
        answerDialog(PackageManager.PERMISSION_DENIED);
        // Request 13 asks for RECORD_AUDIO again, and this dialog grants it, so it answers true.
        CommonUtils.requestPermissions("android.permission.RECORD_AUDIO", 13);
        answerDialog(PackageManager.PERMISSION_GRANTED);
        assertTrue(logs("xlua").containsAll(Arrays.asList("local 11 [true]", "local 12 [false]", "local 13 [true]")));
    }

    /** Plays the system's permission dialog, whose answer comes back as an activity result. */
    private void answerDialog(int result) {
        // Both dialogs must ask for RECORD_AUDIO alone, which shows that permissions already
        // granted are left out of the request.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {"android.permission.RECORD_AUDIO"}, asked);
        // Result code -1 is RESULT_OK, and the names and results extras carry each permission's
        // answer as the system dialog returns it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void batteryAndMemoryFromTheSystem() throws Exception {
        // getBatteryProperties reads the sticky battery broadcast, so level 42 must appear in its
        // JSON.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        assertEquals(42, new JSONObject(CommonUtils.getBatteryProperties()).getInt("level"));
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 GiB in bytes; getAvailMemory reports it in KiB, which is 3 << 20 =
        // 3145728.
        info.availMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(3 << 20, CommonUtils.getAvailMemory());
        assertEquals(33, CommonUtils.getTargetVersion());
    }

    @Test
    public void clipboardTextReachesTheCallback() {
        // With an empty clipboard, callback 20 gets no arguments; after the copy, callback 21 gets
        // the copied text.
        CommonUtils.getStringFromClipboard(20);
        CommonUtils.addStringToClipboard("label", "copied");
        CommonUtils.getStringFromClipboard(21);
        assertTrue(logs("xlua").containsAll(Arrays.asList("local 20 []", "local 21 [\"copied\"]")));
    }

    @Test
    public void shareChooserExcludesMatchingPackages() {
        // Three apps answer a text/plain ACTION_SEND, and each has an activity named Share.
        for (String pkg : new String[] {"com.mail.app", "com.other", "org.chat"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = "Share";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        // The pattern mail,|chat matches com.mail.app and org.chat but not com.other, and the
        // matches are placed in the chooser's EXTRA_EXCLUDE_COMPONENTS.
        assertTrue(CommonUtils.openSystemShare("Title", "Text", "mail,|chat"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertArrayEquals(new Object[] {new ComponentName("com.mail.app", "Share"), new ComponentName("org.chat", "Share")},
                chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));
    }

    @Test
    public void settingsAndStoreScreensStart() {
        // An empty argument opens the settings page of this app's own package.
        CommonUtils.openAppSettings("");
        assertEquals("package:com.dorbetia.balootcompetition", shadowOf(activity).getNextStartedActivity().getDataString());
        CommonUtils.openNotificationSettings();
        assertEquals("com.dorbetia.balootcompetition",
                shadowOf(activity).getNextStartedActivity().getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
        // Without activity checks any intent can start, so the market: link is the one used.
        CommonUtils.openGooglePlay("a.b");
        assertEquals("market://details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());
        // Only the browser can be started now.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter browse = new IntentFilter(Intent.ACTION_VIEW);
        browse.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, browse);
        // With checks on and only a browser accepting https, the market: intent cannot resolve,
        // and openGooglePlay falls back to the https store link.
        CommonUtils.openGooglePlay("a.b");
        assertEquals("https://play.google.com/store/apps/details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void locationInfoIsAJsonArray() {
        // The Geocoder is made inside getLocationInfo, where no test can give it addresses.
        assertEquals("[]", CommonUtils.getLocationInfo("{\"latitude\":24.7,\"longitude\":46.7,\"max\":2}"));
        // A valid request with no addresses gives an empty array without error; dropping latitude
        // makes the call throw, which is logged as a java exception and still answers [].
        assertFalse(logs("CommonUtils").contains("java exception"));
        assertEquals("[]", CommonUtils.getLocationInfo("{\"longitude\":46.7}"));
        assertTrue(logs("CommonUtils").contains("java exception"));
    }

    @Test
    public void firedAlarmPostsNotificationAndTracksIt() throws Exception {
        // This test's own server catches what ThinkingHelper posts after the alarm fires.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CompletableFuture<String> posted = new CompletableFuture<>();
        server.createContext("/", x -> {
            posted.complete(new String(x.getRequestBody().readAllBytes()));
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        // This config gives no path and no time zone; the server's root context accepts any path.
        ThinkingHelper.config("{\"THINKING_SDK_APP_ID\":\"t\",\"THINKING_SDK_SERVER_URL\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "\"}");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notes = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        long now = System.currentTimeMillis();
        // The delay is in seconds: 2592000 s is 30 days, so the alarm is due at now + 2592000000
        // ms, within one second of drift.
        AlarmReceiver.setAlarm(3, 2592000, "Title", "Text", "extra");
        assertEquals(now + 2592000000L, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Notification note = shadowOf(notes).getNotification(2000);
        assertEquals("Title", shadowOf(note).getContentTitle());
        assertEquals("Text", shadowOf(note).getContentText());
        // The extra passed to setAlarm travels both into the notification's tap intent, under
        // _gh_extra, and into the tracked event's notification_extra property.
        assertEquals("extra", shadowOf(note.contentIntent).getSavedIntent().getStringExtra("_gh_extra"));
        ThinkingHelper.flush();
        JSONObject record = new JSONArray(posted.get(5, TimeUnit.SECONDS)).getJSONObject(0);
        // Stopping the server before the asserts keeps it from outliving a failed assertion below.
        server.stop(0);
        assertEquals("show_notification", record.getString("#event_name"));
        assertEquals("extra", record.getJSONObject("properties").getString("notification_extra"));
        // cancelAlarm clears the scheduled alarm, and cancelAll then removes the posted
        // notification.
        AlarmReceiver.cancelAlarm(3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        AlarmReceiver.cancelAll();
        assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
        // Android 13 and later show notifications only with this permission declared.
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void runningGameReadsTheNewIntent() {
        // An intent delivered to the running activity replaces what getIntentInfo reads, so the
        // extra sent here comes back.
        controller.newIntent(new Intent().putExtra("_firebase_remote_message", "{\"room\":\"42\"}"));
        assertEquals("{\"room\":\"42\"}", CommonUtils.getIntentInfo("_firebase_remote_message"));
    }

    @Test
    public void appIconAndFileUris() throws Exception {
        // A null argument falls back to the app's own icon, whose bitmap is expected to be 48
        // pixels wide.
        int icon = CommonUtils.getIconID(null);
        assertEquals(activity.getApplicationInfo().icon, icon);
        assertEquals(48, CommonUtils.getBitmapForId(null, icon).getWidth());
        // FileProvider keeps the folders it first saw for the JVM's life; each Robolectric test has its own.
        File file = new File(activity.getFilesDir(), "a.txt");
        // The uri authority is the package name plus .provider, and the files directory maps to
        // the files path segment.
        assertEquals("content://com.dorbetia.balootcompetition.provider/files/a.txt", String.valueOf(CommonUtils.getFileUri(null, file)));
        assertEquals(CommonUtils.getFileUri(null, file), CommonInterface.GetFileUri(activity, file));
        // A file outside every folder the provider knows gives null rather than a uri.
        assertNull(CommonInterface.GetFileUri(activity, new File("/elsewhere/a.txt")));
    }
}
