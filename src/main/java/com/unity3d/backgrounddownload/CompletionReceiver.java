/*
 * Passes each download-complete broadcast to a single static callback set through setCallback. The
 * field is static, so one callback serves every receiver instance.
 */
package com.unity3d.backgrounddownload;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CompletionReceiver extends BroadcastReceiver {
    private static Callback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing when no callback is set yet, or when the broadcast has another action.
        if (callback != null && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            try {
                // An UnsatisfiedLinkError thrown from the callback is caught here so that it never
                // escapes onReceive.
                callback.downloadCompleted();
            } catch (UnsatisfiedLinkError e) {
                //suppress
            }
        }
    }

    public static void setCallback(Callback callback) {
        CompletionReceiver.callback = callback;
    }

    public interface Callback {
        void downloadCompleted();
    }

}
