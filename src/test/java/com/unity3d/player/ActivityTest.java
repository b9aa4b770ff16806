/*
 * Base for the activity tests. Before each test it clears FileProvider's static cache, launches
 * DerivedUnityPlayerActivity with Robolectric's setup and runs the main looper. After each test it
 * takes the activity down, unless the test already destroyed it. Subclasses read what was logged
 * through logs and lastLog, which idle the looper first so posted work has logged, and they drive
 * screens started for a result with started and reply.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Base of the job tests: launches DerivedUnityPlayerActivity as Android does and reads what the hosts logged. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTest {
    protected ActivityController<DerivedUnityPlayerActivity> controller;
    protected DerivedUnityPlayerActivity activity;

    @Before
    public void launch() {
        // FileProvider caches the folders it first read, and each test has app folders of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // setup runs create, start, postCreate, resume and visible in turn, like a real launch.
        controller = Robolectric.buildActivity(DerivedUnityPlayerActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Ends the activity as Android would, so that the SDK glue's singletons start afresh in the next test. */
    @After
    public void finish() {
        // Some tests destroy the activity themselves; the check keeps the teardown from running a
        // second time.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    protected static void idle() {
        // Runs every task queued on the paused main looper, so posted callbacks and broadcasts are
        // handled before a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Messages logged under a tag (Unity, xlua, Billing, ...), after the main looper has run. */
    protected static List<String> logs(String tag) {
        idle();
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** The next screen that the code started for a result, as Robolectric recorded it. */
    protected ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** That screen's answer, delivered to the activity's onActivityResult as Android does. */
    protected void reply(ShadowActivity.IntentForResult screen, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
    }

    protected static String lastLog(String tag) {
        List<String> all = logs(tag);
        // Returns null, not an exception, when nothing was logged under the tag.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
