/*
 * Sets up the Adjust attribution SDK from app metadata and passes its results to script callbacks,
 * which are held as integer handles. init builds the config and hooks the activity create and
 * new-intent callbacks so incoming URIs are resolved as deep links. It also registers lifecycle
 * callbacks that pause and resume the SDK. Attribution changes are buffered in a static list that
 * getChangedAttributes serializes, and deep links are buffered in a launch value until
 * setUpdateNewDeeplinkValueCallback installs a handler. The event methods wrap a token, optional
 * string parameters or revenue in an AdjustEvent and send it.
 */
package lib.dorbetia.adjust;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brisarex.lib.CommonUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdjustUtils {
    /**
     * Holds every attribution received since start, in arrival order. Nothing removes entries, so
     * each report to the script contains the whole history, not just the latest change.
     */
    static List<AdjustAttribution> _attrChanged = new ArrayList<AdjustAttribution>();

    /**
     * Every listener is attached to the config before Adjust.initSdk, which is the last SDK step,
     * so attribution and deferred-link results have a handler from the start.
     */
    public static void init() {
        CommonUtils.triggerLogicAppCallbacks("adjust_sdk_pre_init");
        String appToken = CommonUtils.getMetaData("ADJUST_APP_TOKEN", "");
        boolean isSandbox = CommonUtils.getMetaData("ADJUST_USE_SANDBOX", false);

        
        // The sandbox flag picks both the environment and the log level. True gives the sandbox
        // with verbose logging; false or absent gives production with logging suppressed.
        String environment = isSandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(CommonUtils.getApp(), appToken, environment);

        if (isSandbox) {
            config.setLogLevel(LogLevel.VERBOSE);
        } else {
            config.setLogLevel(LogLevel.SUPPRESS);
        }

        String fbAppId = CommonUtils.getStringData("facebook_app_id");
        Log.d("AdjustUtils", "setFbAppId:" + fbAppId);
        config.setFbAppId(fbAppId);

        // Each change is stored first. Once a script handle has been set through
        // getChangedAttributes, the full list is sent again; before that, changes only accumulate.
        config.setOnAttributionChangedListener(attribution -> {
            _attrChanged.add(attribution);
            if (attrChangedCallback != -1) {
                getChangedAttributes(attrChangedCallback);
            }
        });
        // On activity creation, the launch intent's data URI is wrapped as an Adjust deep link,
        // with the referrer added when the activity has one. The resolved result is reported
        // through onDeeplinkChanged.
        CommonUtils.addLogicAppCallback("AppActivity-onCreate", (CommonUtils.P1Callback<Activity>) activity -> {
            Uri deeplinkUri = activity.getIntent().getData();
            AdjustDeeplink deeplink = new AdjustDeeplink(deeplinkUri);
            Uri referrerUri = activity.getReferrer();
            if (referrerUri != null) {
                deeplink.setReferrer(referrerUri);
            }
            
            Log.d("AdjustUtils", "AppActivity-onCreate:" + (deeplinkUri == null ? "" : deeplinkUri.toString()));
            Adjust.processAndResolveDeeplink(deeplink, CommonUtils.activity(), AdjustUtils::onDeeplinkChanged);
            Adjust.processDeeplink(deeplink, CommonUtils.activity().getApplicationContext());
        });
        // A new intent on a running activity is resolved the same way, but without a referrer.
        CommonUtils.addLogicAppCallback("AppActivity-onNewIntent", (CommonUtils.P1Callback<Intent>) newIntent -> {
            Uri deeplinkUri = newIntent.getData();
            Log.d("AdjustUtils", "AppActivity-onNewIntent:" + (deeplinkUri == null ? "" : deeplinkUri.toString()));
            Adjust.processAndResolveDeeplink(new AdjustDeeplink(deeplinkUri), CommonUtils.activity(), AdjustUtils::onDeeplinkChanged);
        });
        // Deferred deep link
        config.setOnDeferredDeeplinkResponseListener((uri) -> {
            // A deferred link arrives at the same handler as launch links. Returning true leaves
            // the SDK free to open the link itself.
            onDeeplinkChanged(uri.toString());
            return true;
        });
        
        Adjust.initSdk(config);
        // Resume and pause of every activity in the app are forwarded to the SDK through the
        // nested callbacks.
        CommonUtils.getApp().registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }
    /**
     * Script handle for attribution updates; -1 means none has been set yet.
     */
    static int attrChangedCallback = -1;

    /**
     * Script handle for resolved deep links; -1 means none has been set yet.
     */
    static int __deeplinkChangedCallback = -1;
    // The launch deeplink is the first trigger callback, so set it temporarily
    static String __launchDeeplinkValue = "";

    /**
     * While the launch value is non-null, that is, before setUpdateNewDeeplinkValueCallback has
     * run, each new link overwrites it so that the newest one is replayed on registration.
     * Afterwards the value stays null and only the live handle receives links.
     */
    static void onDeeplinkChanged(String value) {
        Log.d("AdjustUtils", "onDeeplinkChanged:" + value);
        if (__launchDeeplinkValue !=null) __launchDeeplinkValue = value;
        CommonUtils.callLocalScriptFunctionNotRelease(__deeplinkChangedCallback, value);
    }
    public static void setUpdateNewDeeplinkValueCallback (int callback) {
        if (__deeplinkChangedCallback != -1) {
            CommonUtils.removeLocalFunction(__deeplinkChangedCallback);
        }
        __deeplinkChangedCallback = callback;
        if (__launchDeeplinkValue != null && !__launchDeeplinkValue.isEmpty()) { // launch deeplink exists
            CommonUtils.callLocalScriptFunctionNotRelease(__deeplinkChangedCallback, __launchDeeplinkValue);
        }

        // Nulling the value ends buffering for good: onDeeplinkChanged stops overwriting it and
        // later registrations skip the replay.
        __launchDeeplinkValue = null;
    }

    public static void trackEvent(String eventToken) {
        AdjustEvent event = new AdjustEvent(eventToken);
        Adjust.trackEvent(event);
    }
    /**
     * putvalueString must be a JSON object, and only string values become callback parameters.
     * Example: {"lvl":"3","n":2} adds lvl=3 and drops n. Parsing runs inside tryLogic, so if it
     * throws, the trackEvent call is never reached.
     */
    public static void trackEventWithParms(String eventToken, String putvalueString) {
        AdjustEvent event = new AdjustEvent(eventToken);
        CommonUtils.tryLogic(() -> {
            JSONObject jsonObject = new JSONObject(putvalueString);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object objectValue = jsonObject.get(key);
                if (objectValue instanceof String) {
                    event.addCallbackParameter(key, objectValue.toString());
                }
            }
            Adjust.trackEvent(event);
        });
    }

    /**
     * The amount is recorded as revenue in the given currency code, and the order id is attached
     * to the same event.
     */
    public static void trackPayEvent(String eventToken, String orderId, float payPrice, String currency) {
        AdjustEvent event = new AdjustEvent(eventToken);
        event.setRevenue(payPrice, currency);
        event.setOrderId(orderId);
        Adjust.trackEvent(event);
    }

    /**
     * Stores the handle so that later attribution changes call it automatically, then sends the
     * buffer right away if it holds anything. With an empty list, nothing is sent now.
     */
    public static void getChangedAttributes(int callback) {
        attrChangedCallback = callback;
        if (_attrChanged.isEmpty()) return;
        // The array is created outside tryLogic, so if serialization fails partway, the entries
        // added so far are still sent below.
        JSONArray jsonArray = new JSONArray();
        CommonUtils.tryLogic(()-> {
            for (AdjustAttribution attribution : _attrChanged) {
                JSONObject json1 = new JSONObject();
                json1.put("trackerToken", attribution.trackerToken);
                json1.put("trackerName", attribution.trackerName);
                json1.put("network", attribution.network);
                json1.put("campaign", attribution.campaign);
                json1.put("adgroup", attribution.adgroup);
                json1.put("creative", attribution.creative);
                json1.put("clickLabel", attribution.clickLabel);
                json1.put("costType", attribution.costType);
                json1.put("costCurrency", attribution.costCurrency);
                json1.put("fbInstallReferrer", attribution.fbInstallReferrer);
                jsonArray.put(json1);
            }
        });
        CommonUtils.callLocalScriptFunctionNotRelease(callback, jsonArray.toString());
    }


    /**
     * Only resume and pause reach the SDK; the other lifecycle events are ignored.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }
        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    }

}
