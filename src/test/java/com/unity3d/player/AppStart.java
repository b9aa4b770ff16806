/*
 * Launches DerivedUnityPlayerActivity through create, start and resume, runs the main looper, then
 * takes the activity down, asserting nothing; what the start logged is the output.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android creates DerivedUnityPlayerActivity, here under Robolectric, and the log shows what the
 * engine, the script host and each SDK's glue received. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // Sends every log line to standard output, so the run prints what each host and SDK glue
        // logged.
        ShadowLog.stream = System.out;
        ActivityController<DerivedUnityPlayerActivity> app =
                Robolectric.buildActivity(DerivedUnityPlayerActivity.class).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        app.pause().stop().destroy();
    }
}
