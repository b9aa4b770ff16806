// Stand-in for the Adjust SDK's AdjustDeeplink: a deep link and the referrer it came with.
package com.adjust.sdk;

import android.net.Uri;

public class AdjustDeeplink {
    final Uri uri;
    Uri referrer;

    public AdjustDeeplink(Uri uri) {
        this.uri = uri;
    }

    public void setReferrer(Uri referrer) {
        this.referrer = referrer;
    }
}
