// Stand-in for the Facebook SDK's MessageDialog: starts the message screen with an intent describing
// the content (extras as ShareDialog's); its answer reaches nobody.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public class MessageDialog {
    /** The message screen's intent action and request code. */
    public static final String ACTION_MESSAGE = "com.facebook.share.STANDIN_MESSAGE";
    public static final int REQUEST_CODE_MESSAGE = 0xFB12;

    private MessageDialog() {
    }

    public static void show(Activity activity, ShareContent content) {
        activity.startActivityForResult(ShareDialog.screenIntent(ACTION_MESSAGE, content), REQUEST_CODE_MESSAGE);
    }
}
