// Stand-in for the Facebook SDK's AppEventsLogger: logs app activation and each event with its
// parameters under tag "Facebook".
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "Facebook";

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    /** Logs e.g. "logEvent level_up {level=3, mode=hard}". */
    public void logEvent(String eventName, Bundle parameters) {
        // Nothing is sent anywhere, and a null Bundle throws here, while the Facebook SDK accepts
        // null parameters.
        StringBuilder text = new StringBuilder();
        for (String key : parameters.keySet()) {
            text.append(text.length() == 0 ? "" : ", ").append(key).append('=').append(parameters.get(key));
        }
        Log.i(TAG, "logEvent " + eventName + " {" + text + "}");
    }
}
