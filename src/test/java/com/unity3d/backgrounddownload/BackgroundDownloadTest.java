/*
 * Drives AndroidBackgroundDownloadUtil's static download API against Robolectric's
 * DownloadManager, in an activity launched by ActivityTest. Each test first resets the util's
 * statics. It then starts downloads with Download and finds the matching enqueued request with
 * request(url), where it sets status, sizes or file contents. Results are read back through
 * CheckDownloadStatus, GetProgress, GetError, GetPath and isDownloading. complete() broadcasts
 * ACTION_DOWNLOAD_COMPLETE and runs the main looper so the broadcast is delivered, and the
 * completed counter records each completion callback.
 */
package com.unity3d.backgrounddownload;

import static com.unity3d.backgrounddownload.AndroidBackgroundDownloadUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.unity3d.player.ActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

public class BackgroundDownloadTest extends ActivityTest {
    private static final String URL = "http://127.0.0.1/";
    /**
     * A one-element array so the completion lambda registered in freshProcess can increment it; it
     * counts the callback's calls within one test.
     */
    private final int[] completed = {0};
    private DownloadManager dm;

    @Before
    public void freshProcess() {
        // The sandbox keeps statics from test to test; a new process starts without them.
        curIdx = 0;
        completionReceiver = null;
        customIdDic.clear();
        // Registered after the reset, so every completion in this test reaches this test's
        // counter.
        SetCompetionCallback(() -> completed[0]++);
        dm = activity.getSystemService(DownloadManager.class);
    }

    /** The DownloadManager's request for url (a change of settings enqueues a new one), or null. */
    private ShadowRequest request(String url) {
        // Walks every download and matches on the URI column, because the util's ids are not the
        // DownloadManager's ids; try-with-resources closes the cursor.
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext())
                if (c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)).equals(url))
                    return shadowOf(shadowOf(dm).getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))));
        }
        return null;
    }

    private void complete() {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
    }

    @Test
    public void downloadFollowsTheDownloadManagerToCompletion() throws Exception {
        File dest = new File(activity.getFilesDir(), "a.bin");
        // The first download after the reset gets id "1".
        assertEquals("1", Download(URL + "a", dest.getPath()));
        ShadowRequest r = request(URL + "a");
        assertEquals(Uri.fromFile(dest), r.getDestination());
        r.setStatus(DownloadManager.STATUS_RUNNING);
        r.setTotalSize(200);
        r.setBytesSoFar(50);
        // Status 0 means still in progress; progress is bytes so far over total size, 50 / 200 =
        // 0.25, and the error text is empty while nothing has failed.
        assertEquals(0, CheckDownloadStatus("1"));
        assertEquals(0.25f, GetProgress("1"), 0);
        assertEquals("", GetError("1"));
        assertTrue(isDownloading());

        Files.write(dest.toPath(), new byte[200]);
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete();
        assertEquals(1, completed[0]);
        // After the completion the status is 1, progress is full and the path is the destination
        // that was given to Download.
        assertEquals(1, CheckDownloadStatus("1"));
        assertEquals(1f, GetProgress("1"), 0);
        assertEquals(dest.getPath(), GetPath("1"));
        assertFalse(isDownloading());
    }

    @Test
    public void settingsGivenAfterDownloadReachTheRequest() {
        String id = Download(URL + "b", new File(activity.getFilesDir(), "b.bin").getPath());
        AddRequestHeader(id, "Authorization", "t");
        SetAllowMetered(id, false);
        SetAllowRoaming(id, false);
        ShadowRequest r = request(URL + "b");
        assertEquals(List.of(Pair.create("Authorization", "t")), r.getRequestHeaders());
        assertFalse(r.getAllowedOverMetered());
        assertFalse(r.getAllowedOverRoaming());
        // Only one request remains after three setting changes, so each change replaces the
        // enqueued request instead of adding another.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void failedUnknownRemovedAndStoppedDownloads() {
        String c = Download(URL + "c", new File(activity.getFilesDir(), "c.bin").getPath());
        String d = Download(URL + "d", new File(activity.getFilesDir(), "d.bin").getPath());
        assertEquals("2", d);
        request(URL + "c").setStatus(DownloadManager.STATUS_FAILED);
        // A failed request maps to status 2 and an error naming the DownloadManager reason, here 0
        // because no reason was set.
        assertEquals(2, CheckDownloadStatus(c));
        assertEquals("download failed, reason 0", GetError(c));

        // Remove drops the request from the DownloadManager and forgets the id, so every getter
        // falls back to its default: -1, 0, "no downloader" and an empty path.
        Remove(c);
        assertNull(request(URL + "c"));
        assertEquals(-1, CheckDownloadStatus(c));
        assertEquals(0, GetProgress(c), 0);
        assertEquals("no downloader", GetError(c));
        assertEquals("", GetPath(c));

        request(URL + "d").setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(isDownloading());
        // StopAll removes every remaining request, so the running download d no longer counts as
        // downloading.
        StopAll();
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals(-1, CheckDownloadStatus(d));
        assertFalse(isDownloading());

        // Unregistering twice in a row must not throw, and once unregistered a completion
        // broadcast no longer reaches the callback.
        UnRegisterReceiver();
        UnRegisterReceiver();
        complete();
        assertEquals(0, completed[0]);
    }
}
