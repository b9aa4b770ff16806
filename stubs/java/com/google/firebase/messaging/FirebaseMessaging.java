// Stand-in for Firebase Messaging: the FCM token is made once per install (a UUID kept in the
// SharedPreferences of UnityPlayer.currentActivity; the task fails while there is no activity).
package com.google.firebase.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        Activity activity = UnityPlayer.currentActivity;
        // The real FCM client needs no activity, but this stub fails while none is set, and its
        // token is a local UUID rather than one issued by FCM.
        if (activity == null) {
            return Tasks.forException(new IllegalStateException("no context for the FCM token"));
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return Tasks.forResult(token);
    }
}
