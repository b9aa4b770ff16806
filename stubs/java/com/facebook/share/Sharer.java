// Stand-in for the Facebook SDK's Sharer: holds Result, the answer of a successful share.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        /** The post id the share screen answered with, or null. */
        public String getPostId() {
            return postId;
        }
    }
}
