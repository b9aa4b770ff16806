/*
 * start fetches the DownloadManager and enqueues a request built from the stored settings; from
 * then on the object keeps only downloadId, and each status call queries the system by that id.
 * Settings changed after start go through restart, which removes the download and enqueues a fresh
 * one. forceRemove sets downloadId back to -1, after which checkFinished reports 2 and getProgress
 * 0. error is written as a side effect of checkFinished and read back by getError.
 */
package com.unity3d.backgrounddownload;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One download of AndroidBackgroundDownloadUtil, carried out by the system DownloadManager
 * straight into the file at dest. Its completion broadcast reaches CompletionReceiver.
 */
public class BackgroundDownload {
    /**
     * The STATUS_* values are separate bits (pending 1, running 2, paused 4), so this is 7: usable
     * as a status filter and as a mask, where success, 8 & 7, gives 0.
     */
    private static final int ACTIVE_STATUSES = DownloadManager.STATUS_PENDING
            | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED;

    private final String url;
    final String dest;
    private final List<String[]> headers = new ArrayList<>();
    private boolean allowMetered = true;
    private boolean allowRoaming = true;
    private DownloadManager manager = null;
    /**
     * -1 means not enqueued or removed; every method that queries checks for it first.
     */
    private long downloadId = -1;
    private String error = "";

    private BackgroundDownload(String url, String dest) {
        this.url = url;
        this.dest = dest;
    }

    public static BackgroundDownload create(String url, String dest) {
        return new BackgroundDownload(url, dest);
    }

    public void start(Activity activity) {
        manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        enqueue();
    }

    /**
     * 0 while the download runs, 1 once it succeeded and the file is at dest, 2 when it failed
     * or is no longer known to the DownloadManager; getError then says why.
     */
    public int checkFinished() {
        // Reached before start, or after forceRemove.
        if (manager == null || downloadId == -1) {
            error = "download not started or removed";
            return 2;
        }
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            error = "download not found";
            return 2;
        }
        try {
            // An id the DownloadManager no longer knows gives an empty cursor.
            if (!cursor.moveToFirst()) {
                error = "download not found";
                return 2;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // A success row is not enough: the file at dest must still exist, or the result is
                // 2.
                if (new File(dest).exists()) {
                    error = "";
                    return 1;
                }
                error = "downloaded file not found";
                return 2;
            }
            if (status == DownloadManager.STATUS_FAILED) {
                // The reason is a DownloadManager.ERROR_* code or an HTTP status code.
                error = "download failed, reason " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                return 2;
            }
            // Pending, running and paused all fall through to 0 with no error.
            error = "";
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Fraction done from 0 to 1; 0 while the total size is not known yet.
     */
    public float getProgress() {
        if (manager == null || downloadId == -1) return 0;
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) return 0;
        try {
            if (!cursor.moveToFirst()) return 0;
            // A finished download reads 1 before the sizes are looked at, so it is 1 even if the
            // total was never known.
            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                return 1;
            }
            long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long soFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // The total stays unknown, not above 0, until a size is reported; with 5 of 20 MB done
            // the result is 0.25, and min caps it at 1.
            if (total <= 0 || soFar <= 0) return 0;
            return Math.min(1f, (float) soFar / total);
        } finally {
            cursor.close();
        }
    }

    /**
     * Why the download failed, or "" while it runs or after it succeeded.
     */
    public String getError() {
        // Runs a fresh query on each call, so the text matches the current state.
        return checkFinished() == 2 ? error : "";
    }

    public void addRequestHeader(String key, String value) {
        headers.add(new String[]{key, value});
        restart();
    }

    public void setAllowMetered(boolean allow) {
        allowMetered = allow;
        restart();
    }

    public void setAllowRoaming(boolean allow) {
        allowRoaming = allow;
        restart();
    }

    public void forceRemove() {
        if (manager != null && downloadId != -1) {
            manager.remove(downloadId);
        }
        // Reset even when nothing was removed, so later setters no longer restart anything.
        downloadId = -1;
    }

    /**
     * True while any download of this app is pending, running or paused.
     */
    public static boolean isDownloading(Activity activity) {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(new DownloadManager.Query().setFilterByStatus(ACTIVE_STATUSES));
        if (cursor == null) return false;
        try {
            // Each row's status is checked as well, in case the filter was not applied.
            int column = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            while (cursor.moveToNext()) {
                // Each row's status is tested against the mask; running, for example, gives 2 & 7,
                // which is not 0.
                if ((cursor.getInt(column) & ACTIVE_STATUSES) != 0) return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    private void enqueue() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(new File(dest)));
        request.setAllowedOverMetered(allowMetered);
        request.setAllowedOverRoaming(allowRoaming);
        for (String[] header : headers) {
            request.addRequestHeader(header[0], header[1]);
        }
        // The new id replaces the old one; the status methods follow only the latest request.
        downloadId = manager.enqueue(request);
    }

    /**
     * A request cannot be changed once enqueued, so a started download that has not yet
     * succeeded is removed and enqueued again with the current settings.
     */
    private void restart() {
        // Before start the settings are only stored for enqueue; after success the finished file
        // is kept rather than fetched again.
        if (manager == null || downloadId == -1 || checkFinished() == 1) return;
        manager.remove(downloadId);
        enqueue();
    }
}
