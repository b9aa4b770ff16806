/*
 * Schedules and shows local notifications through AlarmManager broadcasts. setAlarm packs a title,
 * content text, launch extra and notification id into a broadcast intent for this package and
 * schedules it. When the alarm fires, onReceive matches the action, and handleAlarmNotify posts a
 * notification that opens the app's launcher activity with that extra, then reports the display
 * through a CommonUtils callback. cancelAlarm rebuilds the same intent to find and cancel a
 * pending alarm, and cancelAll clears notifications already shown. Every static method
 * dereferences CommonUtils.activity() without a null check.
 */
package org.brisarex.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, String.format("recv %s", action));

        // The action is built from the package name, as in setAlarm and cancelAlarm, so only this
        // app's alarm broadcasts reach handleAlarmNotify and any other action is ignored.
        String acName = context.getApplicationInfo().packageName + ".alarm.notify";
        if (acName.equals(action)) {
            handleAlarmNotify(context, intent);
        }
    }

    private void handleAlarmNotify(Context context, Intent intent) {

        String channelId = CommonUtils.getMetaData(context, "ALARM_NOTIFICATION_CHANNEL_ID", "channel id");
        String channelName = CommonUtils.getMetaData(context, "ALARM_NOTIFICATION_CHANNEL_NAME", "channel name");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launchedIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // The launch extra is copied onto the launcher intent so the activity opened by tapping
        // the notification receives it under a different key.
        String extra = intent.getStringExtra("_gh_notify_extra");
        launchedIntent.putExtra("_gh_extra", extra);
        Log.d(TAG, String.format("handleAlarmNotify launchExtra \"%s\"", extra));

        String title = intent.getStringExtra("_gh_notify_title");
        String info = intent.getStringExtra("_gh_notify_content");
        // The id defaults to 0 if the broadcast carries none, and it serves as both the
        // PendingIntent request code and the notification id.
        final int requestCode = intent.getIntExtra("_gh_notify_reqcode", 0);

        // FLAG_UPDATE_CURRENT swaps in the newest extras when a PendingIntent with the same
        // request code already exists, so a tap delivers the latest launch extra.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context,
                requestCode, launchedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int icon_id = CommonUtils.getIconID(context);

        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon_id)
                .setLargeIcon(CommonUtils.getBitmapForId(context, icon_id))
                .setContentTitle(title)
                .setContentText(info)
                .setContentIntent(notifyPendingIntent)
                .setAutoCancel(true)
                .build();

        // Notification channels exist only from Android 8.0 (API 26), so older devices post to the
        // builder's channel id without creating a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Posting with an id already on screen replaces that notification instead of adding a
        // second one.
        notificationManager.notify(requestCode, notification);
        HashMap data = new HashMap<>();
        data.put("notification_extra", extra);
        // Tells the callback whether an activity is present, that is, whether the app was in
        // memory when the alarm fired.
        data.put("activity_exists", CommonUtils.activity() != null);
        CommonUtils.triggerLogicAppCallbacks("logic_show_notification", data);
    }


    /**
     * Cancels only a pending, unfired alarm, and leaves any notification already shown in place.
     */
    public static void cancelAlarm(int requestCode) {
        Intent intent = new Intent();
        Activity activity = CommonUtils.activity();
        intent.setPackage(activity.getPackageName());

        String realId = activity.getApplicationInfo().packageName;
        String acName = realId + ".alarm.notify";
        intent.setAction(acName);
        // PendingIntent matching ignores extras, so the lookup depends on the action, the package
        // and requestCode matching the values setAlarm used.
        intent.putExtra("_gh_notify_reqcode", requestCode);

        // only look up an existing alarm, never create one
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (alarmPendingIntent != null) {
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(alarmPendingIntent);
        }
    }


    public static void cancelAll() {
        Activity activity = CommonUtils.activity();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public static void setAlarm(int requestCode, int timeout, String title, String info, String launchExtra) {
        Activity activity = CommonUtils.activity();
        Intent intent = new Intent();
        intent.setPackage(activity.getPackageName());

        String realId = activity.getPackageName();
        String acName = realId + ".alarm.notify";
        intent.setAction(acName);

        intent.putExtra("_gh_notify_title", title);
        intent.putExtra("_gh_notify_content", info);
        intent.putExtra("_gh_notify_extra", launchExtra);
        intent.putExtra("_gh_notify_reqcode", CODE_NOTIFICATION);

        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        am.cancel(alarmPendingIntent);
        // The timeout is in seconds, and multiplying by 1000L does the math in long to avoid int
        // overflow: 3600 gives 3,600,000 ms from the current wall-clock time. RTC_WAKEUP wakes the
        // device when the alarm is due.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout * 1000L, alarmPendingIntent);
    }

    private static final int CODE_NOTIFICATION = 2000;
}
