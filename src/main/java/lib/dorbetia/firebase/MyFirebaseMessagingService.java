/*
 * Receives FCM messages and new tokens for the app. A message whose notification part has both a
 * title and a body is shown as a local notification. Tapping it relaunches the app's launch
 * activity with the message's data map, as JSON, in the extra "_firebase_remote_message".
 * Uninstall-tracking messages and those missing a title or body are dropped. New tokens go to
 * registered logic callbacks and to the script function androidOnNewFCMToken.
 */
package lib.dorbetia.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.brisarex.lib.CommonUtils;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "BADAM_GAME_FCM";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage != null) {
            Log.d(TAG, "MESSAGE_FROM" + remoteMessage.getFrom());
            if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {  // uninstall-tracking messages are never shown
                return;
            }
            if (remoteMessage.getNotification() != null) {
                String title = remoteMessage.getNotification().getTitle();
                String body = remoteMessage.getNotification().getBody();
                if (title != null && body != null) {
                    try {
                        // The data map is turned into JSON text so it fits in one string extra;
                        // any failure while building or posting only prints a stack trace.
                        sendNotification(title, body, new JSONObject(remoteMessage.getData()).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "NEW_TOKEN" + token);
        CommonUtils.triggerLogicAppCallbacks("MyFirebaseMessagingService-onNewToken", token);
        CommonUtils.callScriptFunction("androidOnNewFCMToken", token);
    }

    private void sendNotification(String title, String text, String data) throws Exception {
        // Channel id and name come from CommonUtils.getMetaData, with the second argument as the
        // fallback when no value is set.
        String channel = CommonUtils.getMetaData("BADAM_GAME_FCM_CHANNEL_ID", "BADAM_GAME_DEFAULT_CHANNEL_ID");
        String channelName = CommonUtils.getMetaData("BADAM_GAME_FCM_CHANNEL_NAME", "BADAM GAME NOTIFICATION CHANNEL");
        long when = System.currentTimeMillis();
        // The current time in milliseconds, cast to int, is both the notification id and the
        // PendingIntent request code, so notifications posted in different milliseconds don't
        // replace each other. The cast keeps only the low 32 bits, so the id may be negative.
        int notifyId = (int) when;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. The request code
        // notifyId gives each notification its own PendingIntent, so each opens with its own data.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // If the package has no launch intent, the next line throws and the caller's catch drops
        // the notification.
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("_firebase_remote_message", data);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notifyId, intent, flags);

        Context context = getApplicationContext();
        int smallIconId = CommonUtils.getResID("notification", "drawable", context);
        int largeIconId = CommonUtils.getResID("icon", "mipmap", context);
        // When no drawable named "notification" resolves (id 0), the mipmap "icon" is used as the
        // small icon too.
        if (smallIconId == 0) smallIconId = largeIconId;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(smallIconId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

        // Channels exist only from Android 8.0 on. Creating a channel with an id that already
        // exists does not make a duplicate, so doing it on every post is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(notifyId, notificationBuilder.build());
    }
}
