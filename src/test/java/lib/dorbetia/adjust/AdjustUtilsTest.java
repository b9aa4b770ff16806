/*
 * Tests AdjustUtils's bridge between the Adjust SDK and the script host. Script calls appear as
 * xlua log lines such as "local <callback> <json args>" and "release <callback>". Each test resets
 * AdjustUtils's statics, then feeds deeplinks, attributions and events through the activity,
 * Adjust and AdjustUtils, and counts or parses the resulting lines.
 */
package lib.dorbetia.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.unity3d.player.ActivityTest;
import com.unity3d.player.DerivedUnityPlayerActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AdjustUtilsTest extends ActivityTest {
    /** AdjustUtils keeps its links and attributions for the process; each test is a new one. */
    @Before
    public void newProcess() {
        // Clears the launch deeplink, both callback ids (-1 means none registered) and the kept
        // attributions.
        AdjustUtils.__launchDeeplinkValue = "";
        AdjustUtils.__deeplinkChangedCallback = -1;
        AdjustUtils._attrChanged.clear();
        AdjustUtils.attrChangedCallback = -1;
    }

    /**
     * Counts how often an exact line was logged under xlua; counting rather than checking for
     * presence catches a link delivered twice.
     */
    private static int count(String line) {
        return Collections.frequency(logs("xlua"), line);
    }

    @Test
    public void linksReachTheDeeplinkCallback() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("zpbalootvip://open?a=1"));
        // A fresh launch carrying a VIEW intent; it replaces the base class's controller, so the
        // teardown takes down this activity.
        controller = Robolectric.buildActivity(DerivedUnityPlayerActivity.class, launch).setup();
        AdjustUtils.setUpdateNewDeeplinkValueCallback(7);
        AdjustUtils.setUpdateNewDeeplinkValueCallback(8);
        // The launch link goes once to the first callback, 7, which is then released; callback 8,
        // registered afterwards, never receives that old link.
        assertEquals(1, count("local 7 [\"zpbalootvip:\\/\\/open?a=1\"]"));
        assertEquals(0, count("local 8 [\"zpbalootvip:\\/\\/open?a=1\"]"));
        assertEquals(1, count("release 7"));
        // Links that arrive later, by a new intent or by Adjust's deferred deeplink, go to the
        // latest callback, 8.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zpbalootvip://open?a=2")));
        assertEquals(1, count("local 8 [\"zpbalootvip:\\/\\/open?a=2\"]"));
        assertTrue(Adjust.serverDeferredDeeplink(Uri.parse("zpbalootvip://open?a=3")));
        assertEquals(1, count("local 8 [\"zpbalootvip:\\/\\/open?a=3\"]"));
    }

    private static AdjustAttribution attribution(String network) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerToken = "t-" + network;
        attribution.network = network;
        return attribution;
    }

    @Test
    public void eventsReachAdjust() {
        AdjustUtils.trackEvent("ev1");
        AdjustUtils.trackEventWithParms("ev2", "{\"a\":\"x\",\"b\":2}");
        // Parameter text that is not JSON drops the whole event, and only string values become
        // callback parameters, which is why ev2 logs {a=x} without b=2.
        AdjustUtils.trackEventWithParms("ev3", "{bad");
        AdjustUtils.trackPayEvent("ev4", "order1", 2.5f, "USD");
        List<String> logs = logs("Adjust");
        assertTrue(logs.contains("trackEvent ev1 callbackParameters={} revenue=none orderId=null"));
        assertTrue(logs.contains("trackEvent ev2 callbackParameters={a=x} revenue=none orderId=null"));
        assertTrue(logs.stream().noneMatch(l -> l.startsWith("trackEvent ev3")));
        assertTrue(logs.contains("trackEvent ev4 callbackParameters={} revenue=2.5 USD orderId=order1"));
    }

    @Test
    public void attributionsComeAsTheWholeList() throws Exception {
        // With no attribution yet, callback 5 receives nothing.
        AdjustUtils.getChangedAttributes(5);
        assertEquals(0, logs("xlua").stream().filter(l -> l.startsWith("local 5 ")).count());
        Adjust.serverAttribution(attribution("n1"));
        Adjust.serverAttribution(attribution("n2"));
        AdjustUtils.getChangedAttributes(6);
        // The callback's single argument is a string that itself holds the JSON array of all
        // attributions so far, so it is parsed twice.
        JSONArray list = new JSONArray(new JSONArray(lastLog("xlua").substring("local 6 ".length())).getString(0));
        assertEquals(2, list.length());
        assertEquals("n1", list.getJSONObject(0).getString("network"));
        assertEquals("t-n2", list.getJSONObject(1).getString("trackerToken"));
        // Once registered, callback 6 receives the whole list again on each new attribution, from
        // n1 through n3.
        Adjust.serverAttribution(attribution("n3"));
        String last = lastLog("xlua");
        assertTrue(last, last.startsWith("local 6 ") && last.contains("n1") && last.contains("n3"));
    }
}
