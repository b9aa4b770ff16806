/*
 * Static device and app helpers reached through CommonInterface's activity: app metadata and
 * resource lookups, gallery saving, CPU, memory, disk and network queries, settings screens,
 * delayed callbacks and process exit. Most calls obtain the activity from getActivity, which
 * returns CommonInterface.GetCurrentActivity, so they need a running Unity activity or a prior
 * CommonInterface.init. Errors are mostly caught and turned into fallback values such as the
 * default, -1, "" or false; reportThrowable instead forwards a throwable to the Unity side through
 * CommonInterface.SendMessageToLua. The timer helpers share one static Timer.
 */
package com.lorrelix.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class CommonUtils {
    public static final String TAG = "CommonUtils";
    /**
     * Divisor turning byte counts into whole megabytes: 1048576 bytes per MB.
     */
    static int byteCountPerMB = 1024 * 1024;

    public static Activity getActivity() {
        return CommonInterface.GetCurrentActivity();
    }

    /**
     * Returns the string meta-data value for keyName from the app's manifest, or defaultValue when
     * the package info is missing, there is no meta-data bundle or the key holds no string.
     */
    public static String GetMetaData(String keyName, String defaultValue) {
        String meta_value = defaultValue;
        PackageManager pm = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();

        ApplicationInfo appInfo;
        try {
            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return meta_value;
        }
        String v = null;
        if (appInfo.metaData != null) {
            v = appInfo.metaData.getString(keyName);
        }
        return v != null ? v : meta_value;
    }

    /**
     * Same lookup through the given context, usable when no activity is available.
     */
    public static String GetMetaData(Context context, String keyName, String defaultValue) {
        String meta_value = defaultValue;
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        ApplicationInfo appInfo;
        try {
            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return meta_value;
        }
        String v = null;
        if (appInfo.metaData != null) {
            v = appInfo.metaData.getString(keyName);
        }
        return v != null ? v : meta_value;
    }

    /**
     * Reads a resource id by reflection from the generated R class: type "drawable" and name
     * "icon" read the static field icon of "<package>.R$drawable". Returns -1 if the class or
     * field is missing, so the R class must sit under the application package name.
     */
    public static int GetInt(Context context, String type, String name) {
        String key = context.getApplicationInfo().packageName + ".R$" + type;
        try {
            Class<?> clazz = Class.forName(key);
            Field field = clazz.getField(name);
            return field.getInt(null);
        } catch (Exception e) {
            Log.e(TAG, "get int fail", e);
        }

        return -1;
    }

    /**
     * Returns the full printed stack trace, including causes, as one string.
     */
    public static String getMessageFromThrowable(Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Same FileProvider lookup as CommonInterface.GetFileUri: authority "<package name>.provider",
     * null on null input or failure.
     */
    public static Uri getFileUri(Context context, File file) {
        if (context == null || file == null) {
            return null;
        }
        Uri uri = null;
        try {
            uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return uri;
    }

    /**
     * Copies the image at the path into the MediaStore with the file name as title, then asks the
     * media scanner to index the original file. Any exception, including a missing file or no
     * activity, returns false.
     */
    public static boolean SaveImageToSysGallery(String sourceFileName) {
        try {
            Context context = CommonInterface.GetCurrentActivity();

            File fullFile = new File(sourceFileName);
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    fullFile.getAbsolutePath(), fullFile.getName(), null);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fullFile.getPath())));
        } catch (Exception e) {
            Log.e(TAG, "save image to system gallery failed!!");
            return false;
        }
        return true;
    }

    /**
     * Registers the existing file as an mp4 video row by its absolute path rather than copying its
     * bytes; returns false when the insert yields no URI or throws.
     */
    public static boolean SaveVideoToSysGallery(String videoPath) {
        try {
            Context context = CommonInterface.GetCurrentActivity();

            File file = new File(videoPath);
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            if (uri == null) {
                return false;
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (Exception e) {
            Log.e(TAG, "save video to system gallery failed!!");
            return false;
        }
        return true;
    }

    /**
     * Returns "<first /proc/cpuinfo line containing hardware, any case>&<Build.HARDWARE>". E.g.
     * finding "Hardware : X" with HARDWARE "y" gives "Hardware : X&y"; with no matching line the
     * first part stays empty, giving "&y". If reading fails before the join, "" is returned.
     */
    public static String GetCPU() {
        String myCpuInfo = "";
        String[] cpuInfoList = {"",""};
        String cpuInfoPath = "/proc/cpuinfo";
        String line;
        try {
            FileReader fileReader = new FileReader(cpuInfoPath);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            while ((line = bufferedReader.readLine()) != null) {
                if (line.toLowerCase().indexOf("hardware") != -1) {
                    cpuInfoList[0] = line;
                    break;
                }
            }
            cpuInfoList[1] = android.os.Build.HARDWARE;
            bufferedReader.close();
            myCpuInfo = cpuInfoList[0] + "&" + cpuInfoList[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myCpuInfo;
    }

    public static String GetSystemModel(){
        return android.os.Build.MODEL;
    }

    public static String GetDeviceBrand() {
        return android.os.Build.BRAND;
    }

    public static String GetSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Memory figures are bytes divided by 1048576 and truncated to int, e.g. 3221225472 available
     * bytes give 3072.
     */
    public static int GetAvailableMemory() {
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return (int)(mi.availMem / byteCountPerMB);
    }

    /**
     * Total memory in whole MB, computed the same way from totalMem.
     */
    public static int GetTotalMemory() {
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return (int)(mi.totalMem / byteCountPerMB);
    }

    /**
     * Free space of the internal data partition in whole MB.
     */
    public static int GetAvailableDiskSpace() {
        File phoneRootDir = Environment.getDataDirectory();
        StatFs sf = new StatFs(phoneRootDir.getPath());
        return (int)(sf.getAvailableBytes() / byteCountPerMB);
    }

    /**
     * Picks the storage root by API level: getStorageDirectory from Android 11 (R), the external
     * storage directory before; the result is in whole MB.
     */
    public static int GetAvailableDiskStorageSpace() {
        File diskFile = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            diskFile = Environment.getStorageDirectory();
        } else {
            diskFile = Environment.getExternalStorageDirectory();
        }
        StatFs sf = new StatFs(diskFile.getPath());
        return (int)(sf.getAvailableBytes() / byteCountPerMB);
    }

    /**
     * Logs the tag, prints the trace and forwards both to the Unity side under
     * PLATFORM_SHOW_EXCEPTION_TAG with success status.
     */
    public static void reportThrowable(Throwable throwable, String tag) {
        Log.e("BADAM_THROWABLE", tag);
        throwable.printStackTrace();
        // The tag travels as message and the stack trace as response.
        CommonInterface.SendMessageToLua("PLATFORM_SHOW_EXCEPTION_TAG", CommonInterface.MESSAGE_SUCCESS,
                tag, getMessageFromThrowable(throwable));
    }
    /**
     * Reports with the default tag JAVA_EXCEPTION.
     */
    public static void reportThrowable(Throwable throwable) {
        reportThrowable(throwable, "JAVA_EXCEPTION");
    }


    /**
     * Returns the Settings.Secure ANDROID_ID, or "" if reading it throws.
     */
    public static String GetAndroidId()
    {
        try {
            return Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {

        }
        return "";
    }

    /**
     * Parameterless callback run by Delay and TimerDelay.
     */
    public interface Callback {
        void execute();
    }

    /**
     * Runs the callback once after delaySecond seconds on the Looper of the calling thread, since
     * new Handler() binds to it, so the caller must be on a thread with a Looper such as the UI
     * thread; a null callback is skipped.
     */
    public static void Delay(int delaySecond, final Callback callback) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.execute();
                }
            }
        }, delaySecond * 1000);
    }

    /**
     * The single shared timer, null when none is scheduled.
     */
    static Timer timer;

    public static void TimerDelay(int delaySecond, final Callback callback) {
        // Only one timer runs: a new call cancels the previous one, and StopTimerDelay cancels it.
        StopTimerDelay();
        // Daemon timer, so it does not keep the JVM alive; the task runs on the timer's own
        // thread, not the UI thread.
        timer = new Timer(true);
        long delayMillionSecond = delaySecond * 1000;
        // The delay serves as both first delay and period, so the callback repeats every
        // delaySecond seconds until stopped, e.g. 5 fires at 5 s, 10 s, 15 s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.execute();
                }
            }
        }, delayMillionSecond, delayMillionSecond);
    }

    /**
     * Cancels and clears the shared timer; does nothing when none is set.
     */
    public static void StopTimerDelay() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    public static int GetBuildSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
    public static void KillProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    /**
     * Returns the literal "null" for a null throwable; otherwise getMessage, which can itself be
     * null.
     */
    public static String getSummaryFromThrowable(Throwable throwable) {
        if( throwable == null ) {
            return "null";
        } else {
            return throwable.getMessage();
        }
    }
    /**
     * From Android 10 (Q) checks the active network's capabilities and counts it valid when it has
     * either INTERNET or VALIDATED; earlier versions use NetworkInfo.isAvailable. No active
     * network, a null NetworkInfo or any exception gives false.
     */
    public static boolean IsNetworkValid() {
        ConnectivityManager mgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = mgr.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities nc = mgr.getNetworkCapabilities(network);
                    if (nc != null) {
                        return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                || nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    }
                }
                return false;
            } else {
                return mgr.getActiveNetworkInfo().isAvailable();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Before Android 10 returns NetworkInfo's type name; from Q on returns "wifi", "mobile" or
     * "other", checking Wi-Fi first so a network with both transports reports "wifi". No network
     * or any exception gives "".
     */
    public static String GetNetworkType() {
        ConnectivityManager mgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return mgr.getActiveNetworkInfo().getTypeName();
            } else {
                Network network = mgr.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities nc = mgr.getNetworkCapabilities(network);
                    if (nc != null) {
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return "wifi";
                        }
                        else if(nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                            return "mobile";
                        }
                        else {
                            return "other";
                        }
                    }
                }
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Opens this app's notification settings page from Android 8 (O) and the app details page
     * before; if no activity handles that intent, falls back to the general settings screen.
     */
    public static void OpenNotificationSetting(){
        try{
            String pkg = getActivity().getPackageName();
            Intent intent =  new Intent();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, getActivity().getApplicationInfo().uid);
            } else{
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + pkg));
            }
            getActivity().startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            getActivity().startActivity(intent);
        }
    }
    /**
     * Reports the app-wide notification switch only, not individual channels.
     */
    public static boolean CheckNotificationEnable(){
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.areNotificationsEnabled();
    }
}
