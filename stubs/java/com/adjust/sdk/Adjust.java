// Stand-in for the Adjust SDK's Adjust: keeps the config, logs what it is told under tag "Adjust",
// and hands the server's attribution and deferred deep link (a test's call) to the config's listeners.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    private Adjust() {
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "initSdk appToken=" + config.appToken + " environment=" + config.environment
                + " logLevel=" + config.logLevel + " fbAppId=" + config.fbAppId);
    }

    /** Logs e.g. "trackEvent abc123 callbackParameters={a=x} revenue=1.99 USD orderId=o1". */
    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event.eventToken + " callbackParameters=" + event.callbackParameters
                + " revenue=" + (event.revenue == null ? "none" : event.revenue + " " + event.currency)
                + " orderId=" + event.orderId);
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void processDeeplink(AdjustDeeplink deeplink, Context context) {
        Log.i(TAG, "processDeeplink " + deeplink.uri + " referrer=" + deeplink.referrer);
    }

    /** The link resolves to itself; a null link gives the listener nothing. */
    public static void processAndResolveDeeplink(AdjustDeeplink deeplink, Context context, OnDeeplinkResolvedListener listener) {
        if (deeplink.uri != null) {
            listener.onDeeplinkResolved(deeplink.uri.toString());
        }
    }

    /** The server's side, for a test: sends an attribution to the initialised config's listener, if any. */
    public static void serverAttribution(AdjustAttribution attribution) {
        if (config != null && config.attributionListener != null) {
            config.attributionListener.onAttributionChanged(attribution);
        }
    }

    /**
     * The server's side, for a test: sends a deferred deep link to the initialised config's listener.
     * Returns the listener's answer (whether to open the link); false without a listener.
     */
    public static boolean serverDeferredDeeplink(Uri deeplink) {
        if (config != null && config.deferredDeeplinkListener != null) {
            return config.deferredDeeplinkListener.launchReceivedDeeplink(deeplink);
        }
        return false;
    }
}
