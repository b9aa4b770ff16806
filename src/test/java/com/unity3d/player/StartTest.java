/*
 * Checks that launching DerivedUnityPlayerActivity forwards onResume to callbacks registered under
 * "AppActivity-onResume". It also checks that the start reports billing setup to the script host,
 * which appears as an xlua log line.
 */
package com.unity3d.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.brisarex.lib.CommonUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startInitsBridgesAndForwardsLifecycle() {
        ActivityController<DerivedUnityPlayerActivity> app = Robolectric.buildActivity(DerivedUnityPlayerActivity.class).create();
        boolean[] resumed = {false};
        // Registered after create but before resume, so the callback is already in place when
        // onResume is forwarded.
        CommonUtils.addLogicAppCallback("AppActivity-onResume", (CommonUtils.EmptyCallback) () -> resumed[0] = true);
        app.start().resume();
        // Runs queued main-looper work before the flag and the log are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(resumed[0]);
        assertTrue(ShadowLog.getLogsForTag("xlua").stream().anyMatch(l -> l.msg.startsWith("global google_pay_setup_finished")));
        app.pause().stop().destroy();
    }
}
