package com.unity3d.backgrounddownload;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.IntentFilter;

import java.util.HashMap;

public class AndroidBackgroundDownloadUtil {
    static HashMap<String, BackgroundDownload> customIdDic = new HashMap<String, BackgroundDownload>();
    static int curIdx;
    static Activity mainActivity;
    static CompletionReceiver completionReceiver;

    //set the callback on finished download
    //call CheckDownloadStatus() to check whether the download is successful
    public static void SetCompetionCallback(CompletionReceiver.Callback callback) {
        CompletionReceiver.setCallback(callback);
    }

    //set unity mainactivity
    public static void Init(Activity a) {
        mainActivity = a;
    }

    //send download url and destination file path to manager
    //return the download id, used to call other method
    public static String Download(String url, String dest) {
        // Registered once, on the first download, against the activity from Init, so Init must run
        // before Download.
        if (completionReceiver == null) {
            completionReceiver = new CompletionReceiver();
            mainActivity.registerReceiver(completionReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        // Ids count up from 1 and are never reused, even after Remove or StopAll.
        ++curIdx;
        int idx = curIdx;
        BackgroundDownload bd = BackgroundDownload.create(url, dest);
        bd.start(mainActivity);
        String downloadId = Integer.toString(idx);
        // The entry is recorded only after start returns, so a download whose start throws gets no
        // id.
        customIdDic.put(downloadId, bd);
        return downloadId;
    }

    //check the download return a status integer
    //-1 == no manager exist with provide id
    public static int CheckDownloadStatus(String id) {
        // Unknown or removed ids get fallback values: -1 here, 0 progress, "no downloader", an
        // empty path.
        if (!customIdDic.containsKey(id)) return -1;
        return customIdDic.get(id).checkFinished();
    }

    //return the progress of download
    //If not exist an downloader with provided id, will return 0
    public static float GetProgress(String id) {
        if (!customIdDic.containsKey(id)) return 0;
        return customIdDic.get(id).getProgress();
    }

    //if the download failed, get the failed message
    //If not exist an downloader with provided id, will return "no downloader"
    public static String GetError(String id) {
        if (!customIdDic.containsKey(id)) return "no downloader";
        return customIdDic.get(id).getError();
    }

    //forcibly remove the downloader with provided id
    public static void Remove(String id) {
        if (!customIdDic.containsKey(id)) return;
        // Cancels through forceRemove before dropping the entry; afterwards the id reads as
        // unknown.
        customIdDic.get(id).forceRemove();
        customIdDic.remove(id);
    }

    //add an request header for downloader with porvided id
    //if not exist an downloader with provided id, will do nothing
    public static void AddRequestHeader(String id, String key, String value) {
        if (!customIdDic.containsKey(id)) return;
        customIdDic.get(id).addRequestHeader(key, value);
    }

    //if set false, the download will not excute when in mobile network
    //if not exist an downloader with provided id, will do nothing
    public static void SetAllowMetered(String id, boolean val) {
        if (!customIdDic.containsKey(id)) return;
        customIdDic.get(id).setAllowMetered(val);
    }

    //if set false, the download will not excute when in roaming network
    //if not exist an downloader with provided id, will do nothing
    public static void SetAllowRoaming(String id, boolean val) {
        if (!customIdDic.containsKey(id)) return;
        customIdDic.get(id).setAllowRoaming(val);
    }

    //remove all downloads and clear the manager dictionary
    public static void StopAll() {
        // Leaves the receiver registered and the id counter unchanged.
        for (BackgroundDownload bd : customIdDic.values()) {
            bd.forceRemove();
        }
        customIdDic.clear();
    }

    public static void UnRegisterReceiver() {
        // Guarded so repeat calls do nothing; the next Download registers a new receiver.
        if (completionReceiver != null) {
            mainActivity.unregisterReceiver(completionReceiver);
            completionReceiver = null;
        }
    }

    public static String GetPath(String id) {
        if (!customIdDic.containsKey(id)) return "";
        return customIdDic.get(id).dest;
    }

    public static boolean isDownloading() {
        // Also relies on Init having set the activity.
        return BackgroundDownload.isDownloading(mainActivity);
    }
}
