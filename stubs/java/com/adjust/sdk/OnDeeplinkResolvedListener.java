// Stand-in for the Adjust SDK's deep link resolution listener: gets the resolved link.
package com.adjust.sdk;

public interface OnDeeplinkResolvedListener {
    void onDeeplinkResolved(String resolvedLink);
}
