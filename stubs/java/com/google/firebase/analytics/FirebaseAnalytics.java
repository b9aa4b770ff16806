// Stand-in for Firebase Analytics: logs each call under tag Firebase; the instance id is made once
// per install (a UUID kept in the app's SharedPreferences).
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;
import java.util.UUID;

public class FirebaseAnalytics {
    private static final String TAG = "Firebase";
    private static final String PREFS = "com.google.firebase.analytics";
    private static final String KEY_INSTANCE_ID = "instance_id";

    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context.getApplicationContext());
    }

    public String getFirebaseInstanceId() {
        synchronized (FirebaseAnalytics.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_INSTANCE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_INSTANCE_ID, id).commit();
            }
            return id;
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // Nothing is stored or switched off here; the real setting is kept across launches and
        // stops collection.
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    public void setSessionTimeoutDuration(long milliseconds) {
        Log.i(TAG, "setSessionTimeoutDuration " + milliseconds);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        // The event is only written to logcat, sorted by key; the real call queues it for upload.
        Log.i(TAG, "logEvent " + name + " " + values);
    }
}
