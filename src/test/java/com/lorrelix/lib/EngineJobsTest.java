/*
 * Each test calls a static entry point of CommonInterface or CommonUtils, then checks the effect
 * through Robolectric shadows or through the newest line logged under the engine's tag. A logged
 * message reads as target object, target method, then a JSON payload, so the tests compare whole
 * strings and depend on field order. The message target is static state, which is why the first
 * test restores its defaults.
 */
package com.lorrelix.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;
import com.unity3d.player.ActivityTest;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Jobs of CommonInterface and com.lorrelix.lib.CommonUtils, called as the engine calls them. */
public class EngineJobsTest extends ActivityTest {
    /** Ends the activity as Android does, so the next test's start sets up the SDKs again. */
    @Test
    public void messagesGoToTheObjectAndMethodLastSet() {
        // Changes where every later message goes; the finally block puts back the default object
        // and method so other tests see the prefix they expect.
        CommonInterface.ChangeGlobalProperty("Obj", "Method");
        try {
            assertTrue(CommonInterface.SendMessageToLua("t", 1, "m", "r"));
            assertEquals("Obj Method {\"tag\":\"t\",\"status\":1,\"message\":\"m\",\"response\":\"r\"}", lastLog("Unity"));
            CommonInterface.SendEventToLua("e", "p");
            assertEquals("Obj Method {\"eventName\":\"e\",\"eventParams\":\"p\"}", lastLog("Unity"));
        } finally {
            CommonInterface.ChangeGlobalProperty("UnityAndroidObject", "OnNativeMessage");
        }
    }

    @Test
    public void linkLoginInfoIsReadOnce() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zpbalootvip://login?uid=7&t=x")));
        assertEquals("uid=7&t=x", CommonInterface.GetExtLoginInfo());
        // The link's query is handed out once; a second read gives an empty string.
        assertEquals("", CommonInterface.GetExtLoginInfo());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/?uid=8")));
        // An https link is not taken as login info.
        assertEquals("", CommonInterface.GetExtLoginInfo());
    }

    @Test
    public void configurationChangeSendsScreenChangeEvent() {
        // A copy of the current configuration with only the orientation flipped, so the controller
        // sees a real change.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertEquals("UnityAndroidObject OnNativeMessage {\"eventName\":\"screen_change_event\",\"eventParams\":\"\"}",
                lastLog("Unity"));
    }

    @Test
    public void metaDataAndResourceIds() {
        assertEquals("thinking-app-id", CommonUtils.GetMetaData("THINKING_SDK_APP_ID", "d"));
        assertEquals("d", CommonUtils.GetMetaData(activity, "absent", "d"));
        // GetInt matches Resources.getIdentifier for a known name but gives -1, not
        // getIdentifier's 0, for an unknown one.
        assertEquals(activity.getResources().getIdentifier("app_name", "string", activity.getPackageName()),
                CommonUtils.GetInt(activity, "string", "app_name"));
        assertEquals(-1, CommonUtils.GetInt(activity, "string", "absent"));
    }

    @Test
    public void demandPermissionsRequestsOnlyWhatIsMissing() {
        // Granted up front, so the single check passes without asking, as the null last request
        // shows.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        assertTrue(CommonInterface.DemandPermissionGranted("android.permission.CAMERA"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Names are joined with &; one of them is missing, so the call returns false and requests
        // only that one.
        assertFalse(CommonInterface.DemandMutilPermissionGranted("android.permission.CAMERA&android.permission.RECORD_AUDIO"));
        assertArrayEquals(new String[] {"android.permission.RECORD_AUDIO"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void deviceFactsAndNetworkState() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // 3L << 30 is 3221225472 bytes; 3072 is that divided by 1024 * 1024, so the result is in
        // MiB.
        assertEquals(3072, CommonUtils.GetAvailableMemory());
        ConnectivityManager net = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before anything is set, the shadow's default network reads as mobile.
        assertEquals("mobile", CommonUtils.GetNetworkType());
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network now reports a Wi-Fi transport with internet capability.
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), wifi);
        assertEquals("wifi", CommonUtils.GetNetworkType());
        assertTrue(CommonUtils.IsNetworkValid());
        // With no active network info the network counts as invalid and its type as an empty
        // string.
        shadowOf(net).setActiveNetworkInfo(null);
        assertFalse(CommonUtils.IsNetworkValid());
        assertEquals("", CommonUtils.GetNetworkType());
    }

    @Test
    public void notificationSettingScreenStarts() {
        CommonUtils.OpenNotificationSetting();
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, screen.getAction());
        assertEquals(activity.getPackageName(), screen.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue(CommonUtils.CheckNotificationEnable());
    }

    @Test
    public void timersFireAndStopAndThrowablesAreReported() throws Exception {
        AtomicInteger delayed = new AtomicInteger();
        CommonUtils.Delay(2, delayed::incrementAndGet);
        // Advances the main looper's fake clock by 2 s, so Delay fires without real waiting.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, delayed.get());
        AtomicInteger ticks = new AtomicInteger(), replaced = new AtomicInteger();
        CommonUtils.TimerDelay(1, replaced::incrementAndGet);
        // The second TimerDelay replaces the first, whose callback never runs; ticks come on real
        // time, hence the sleeps.
        CommonUtils.TimerDelay(1, ticks::incrementAndGet);
        for (int i = 0; i < 50 && ticks.get() < 2; i++) {
            Thread.sleep(100);
        }
        CommonUtils.StopTimerDelay();
        int stoppedAt = ticks.get();
        // 1.5 s is longer than the 1 s period, so an unchanged count shows the timer stopped.
        Thread.sleep(1500);
        assertTrue(stoppedAt >= 2);
        assertEquals(stoppedAt, ticks.get());
        assertEquals(0, replaced.get());
        CommonUtils.reportThrowable(new IllegalStateException("boom"));
        assertTrue(lastLog("Unity").contains("\"tag\":\"PLATFORM_SHOW_EXCEPTION_TAG\",\"status\":1,\"message\":\"JAVA_EXCEPTION\""));
    }
}
