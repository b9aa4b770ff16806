package com.unity3d.player;

import static org.junit.Assert.assertTrue;

import org.brisarex.lib.CommonUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends ActivityTest {
    @Test
    public void startInitsBridgesAndForwardsLifecycle() {
        ActivityController<DerivedUnityPlayerActivity> app = Robolectric.buildActivity(DerivedUnityPlayerActivity.class).create();
        boolean[] resumed = {false};
        CommonUtils.addLogicAppCallback("AppActivity-onResume", (CommonUtils.EmptyCallback) () -> resumed[0] = true);
        app.start().resume();
        assertTrue(resumed[0]);
        assertTrue(logs("xlua").stream().anyMatch(l -> l.startsWith("global google_pay_setup_finished")));
    }
}
