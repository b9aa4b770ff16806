// Stand-in for Firebase Crashlytics: logs each call, with what it got, under tag Firebase.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Firebase";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        Log.i(TAG, "crashlytics setCustomKeys " + keysAndValues.values);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "crashlytics setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, long value) {
        Log.i(TAG, "crashlytics setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, float value) {
        Log.i(TAG, "crashlytics setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, boolean value) {
        Log.i(TAG, "crashlytics setCustomKey " + key + "=" + value);
    }

    public void log(String message) {
        Log.i(TAG, "crashlytics log " + message);
    }

    public void setUserId(String id) {
        Log.i(TAG, "crashlytics setUserId " + id);
    }

    public void recordException(Throwable throwable) {
        // This only writes to logcat; the real call records a non-fatal report that is sent with a
        // later upload.
        Log.i(TAG, "crashlytics recordException " + throwable, throwable);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "crashlytics setCrashlyticsCollectionEnabled " + enabled);
    }
}
