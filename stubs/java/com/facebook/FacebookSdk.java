// Stand-in for the Facebook SDK's FacebookSdk: fixed SDK version, a settable Graph API version and
// the app's facebook_app_id string resource as the application id.
package com.facebook;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class FacebookSdk {
    private static final String TAG = "Facebook";
    private static final String SDK_VERSION = "1.0.0-standin";
    private static String graphApiVersion = "v1.0";

    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
        Log.i(TAG, "setIsDebugEnabled " + enabled);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getGraphApiVersion() {
        return graphApiVersion;
    }

    public static void setGraphApiVersion(String version) {
        graphApiVersion = version;
    }

    /** The current activity's facebook_app_id string, or null without an activity or that resource. */
    public static String getApplicationId() {
        // Looked up on every call with no initialization check, while the Facebook SDK throws
        // until initialized and takes the id from manifest meta-data.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return null;
        }
        int id = activity.getResources().getIdentifier("facebook_app_id", "string", activity.getPackageName());
        return id == 0 ? null : activity.getString(id);
    }
}
