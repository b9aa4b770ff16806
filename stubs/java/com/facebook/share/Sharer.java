// Stand-in for the Facebook SDK's Sharer: holds Result, the answer of a successful share.
package com.facebook.share;

public interface Sharer {
    /**
     * Carries nothing, while the Facebook SDK's Result gives the post id.
     */
    final class Result {
    }
}
