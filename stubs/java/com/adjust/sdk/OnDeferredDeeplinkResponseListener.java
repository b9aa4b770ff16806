// Stand-in for the Adjust SDK's deferred deep link listener: told of the deferred link the server
// sends; returns whether the link should be opened.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeferredDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
