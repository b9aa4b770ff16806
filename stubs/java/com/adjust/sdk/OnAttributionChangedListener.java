// Stand-in for the Adjust SDK's attribution listener: told of each attribution the server sends.
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
