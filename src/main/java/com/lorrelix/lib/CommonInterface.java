/*
 * Bridges native Android features to a Unity scene: after init stores the host activity, static
 * methods handle permissions, audio recording, file URIs, storage and download requests, and
 * results go back as JSON strings via UnityPlayer.UnitySendMessage to the object and method named
 * in GlobalObjName and GlobalMethodName. SendMessageToLua wraps a tagged reply with a status and
 * payload, while SendEventToLua wraps a named event; both post the send to the UI thread. The
 * activity is shared static state: GetCurrentActivity falls back to UnityPlayer.currentActivity,
 * but several methods read mainActivity directly, so init should run first. onNewIntent stores
 * deep-link query data that GetExtLoginInfo hands out once.
 */
package com.lorrelix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.unity3d.backgrounddownload.AndroidBackgroundDownloadUtil;
import com.unity3d.player.UnityPlayer;
import com.lorrelix.lib.audio.AudioRecordUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonInterface {
    /**
     * Target of every UnitySendMessage call; each queued runnable reads these fields when it runs,
     * so ChangeGlobalProperty also redirects messages already posted but not yet sent.
     */
    static String GlobalObjName = "UnityAndroidObject";
    static String GlobalMethodName = "OnNativeMessage";
    static Activity mainActivity;
    /**
     * Values written into the status field of SendMessageToLua's JSON.
     */
    public static int MESSAGE_FAILURE = -1;
    public static int MESSAGE_SUCCESS = 1;
    public static int MESSAGE_DEFAULT = 0;
    private static String untrue_device_uu_id;
    /**
     * Query string from the last matching deep link, or empty once GetExtLoginInfo has taken it.
     */
    static String extLoginInfo = "";

    /**
     * Must run before the methods that read mainActivity directly, such as the permission checks
     * and the download helpers, since those have no fallback.
     */
    public static void init(Activity activity) {
        mainActivity = activity;
        AndroidBackgroundDownloadUtil.Init(activity);
        PhotoHelper.init(mainActivity);
    }

    /**
     * Lazily fills mainActivity from Unity's current activity and caches it, so later calls keep
     * returning that same instance even if init was never called.
     */
    public static Activity GetCurrentActivity() {
        if (mainActivity == null) {
            mainActivity = UnityPlayer.currentActivity;
        }
        return mainActivity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoHelper.onActivityResult(requestCode, resultCode, data);
    }

    public static void onNewIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            // Only a URI whose scheme equals this fixed string stores its query; other links leave
            // extLoginInfo unchanged. E.g. a matching link with query "a=1&b=2" stores "a=1&b=2".
            if (scheme.equals("zpbalootvip")) {
                CommonInterface.extLoginInfo = uri.getQuery();
            }
        }
    }

    public static void onConfigurationChanged(Configuration configuration) {
        // The configuration itself is not forwarded; Unity gets only the event name with empty
        // params and must read the new screen state itself.
        CommonInterface.SendEventToLua("screen_change_event", "");
    }


    public static void ChangeGlobalProperty(String objName, String methodName){
        GlobalObjName = objName;
        GlobalMethodName = methodName;
    }

    /**
     * Each AudioRecord method forwards to the AudioRecordUtils obtained for the activity and
     * returns its result unchanged.
     */
    public static int AudioRecordStartRecord(String filePath) {
        return AudioRecordUtils.getInstance(GetCurrentActivity()).startRecord(filePath);
    }

    public static boolean AudioRecordStopRecord() {
        return AudioRecordUtils.getInstance(GetCurrentActivity()).stopRecord();
    }

    public static boolean AudioRecordIsRecording() {
        return AudioRecordUtils.getInstance(GetCurrentActivity()).isRecording();
    }

    public static int AudioRecordGetVolume() {
        return AudioRecordUtils.getInstance(GetCurrentActivity()).getVolume();
    }

    public static void AudioRecordHasPermission(String filePath) {
        AudioRecordUtils.getInstance(GetCurrentActivity()).hasPermission(filePath);
    }

    public static void AudioRecordResetRecord(boolean savePath) {
        AudioRecordUtils.getInstance(mainActivity).resetRecord(savePath);
    }

    /**
     * Builds {tag, status, message, response} JSON and posts the send to the UI thread. true means
     * only that the send was queued; false means building the JSON or posting failed, e.g. when no
     * activity is available and GetCurrentActivity returns null.
     */
    public static boolean SendMessageToLua(String tag, int status, String message, String responseDataString) {
        JSONObject responseInfo = new JSONObject();
        try {
            responseInfo.put("tag",tag);
            responseInfo.put("status",status);
            responseInfo.put("message",message);
            responseInfo.put("response",responseDataString);
            final String bodyString = responseInfo.toString();
            CommonInterface.GetCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(CommonInterface.GlobalObjName, CommonInterface.GlobalMethodName, bodyString);
                }
            });
        } catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same route as SendMessageToLua with an {eventName, eventParams} body, but only JSONException
     * is caught and nothing is returned, so a missing activity throws to the caller.
     */
    public static void SendEventToLua(String eventName, String eventParams) {
        JSONObject responseInfo = new JSONObject();
        try {
            responseInfo.put("eventName", eventName);
            responseInfo.put("eventParams", eventParams);
            final String bodyString = responseInfo.toString();
            CommonInterface.GetCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(CommonInterface.GlobalObjName, CommonInterface.GlobalMethodName, bodyString);
                }
            });
        } catch( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a content URI from FileProvider with authority "<package name>.provider"; null for
     * null arguments or when getUriForFile throws, e.g. for a file outside the provider's
     * configured paths.
     */
    public static Uri GetFileUri(Context context, File file) {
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
     * Checks against mainActivity rather than GetCurrentActivity, so it depends on init having
     * run.
     */
    public static boolean IsPermissionGranted(String permissionName) {
        boolean result = false;

        try {
            int permissionCode = ActivityCompat.checkSelfPermission(mainActivity, permissionName);
            // Any exception, such as a null activity, leaves false.
            result = (permissionCode == PackageManager.PERMISSION_GRANTED);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true only when the permission is already granted; otherwise it requests it with
     * request code 1 and returns false, and the user's answer arrives later through the activity's
     * onRequestPermissionsResult.
     */
    public static boolean DemandPermissionGranted(String permissionName) {
        boolean result = false;

        try {
            if (IsPermissionGranted(permissionName)) {
                result = true;
                return result;
            }

            ActivityCompat.requestPermissions(mainActivity, new String[]{permissionName}, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean ShouldShowPermissionRationale(String permissionName) {
        boolean result = false;

        try {
            result = ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permissionName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Takes names joined by "&" and requests only those not yet granted, in one call. E.g. "A&B"
     * with A granted requests just B and returns false; true only when nothing needed requesting.
     */
    public static boolean DemandMutilPermissionGranted(String permissionNames){
        String[] permissions = permissionNames.split("&");
        ArrayList<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (!IsPermissionGranted(permission)) {
                permissionList.add(permission);
            }
        }
        if(permissionList.size() <= 0){
            return true;
        }
        String[] permissionArray = permissionList.toArray(new String[0]);

        try {
            ActivityCompat.requestPermissions(mainActivity, permissionArray, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Read-once: returns the stored query and clears it, so a second call returns "" until another
     * matching deep link arrives.
     */
    public static String GetExtLoginInfo() {
        String result = CommonInterface.extLoginInfo;
        CommonInterface.extLoginInfo = "";
        return result;
    }

    /**
     * Returns the JVM's os.arch property, or null if reading it throws.
     */
    public static String GetCpuArchitecture() {
        String myCpuArch = null;
        try {
            myCpuArch = System.getProperty("os.arch");
        } catch (Exception e){
            e.printStackTrace();
        }
        return myCpuArch;
    }

    /**
     * Free external storage in MB as a float, or -1 on failure. E.g. 262144 available blocks of
     * 4096 bytes give 1073741824 bytes, and /1024/1024 gives 1024.0.
     */
    public static float GetDeviceFreeSpace()
    {
        float freeSize = -1;

        try {
            StatFs external = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            long availableBytes = external.getBlockSize();
            long numOfBlocks = external.getAvailableBlocks();

            float mResult = (float) numOfBlocks * availableBytes;
            freeSize = mResult / 1024 / 1024;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return freeSize;
    }

    /**
     * Float.toString form, e.g. "1024.0", or "-1.0" on failure.
     */
    public static String GetDeviceFreeSpaceForString() {return Float.toString(GetDeviceFreeSpace());}

    /**
     * Both download helpers pass mainActivity, so they also rely on init.
     */
    public static boolean DownloadFile(String uri)
    {
        return HttpDownloadTool.httpDownloadFile(uri, mainActivity);
    }

    public static boolean HttpData(String uri){
        return HttpDownloadTool.httpDownloadData(uri, mainActivity);
    }

}
