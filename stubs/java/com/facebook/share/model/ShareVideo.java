// Stand-in for the Facebook SDK's ShareVideo: a video to share, by its local URI.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo extends ShareMedia<ShareVideo, ShareVideo.Builder> {
    private final Uri localUrl;

    private ShareVideo(Builder builder) {
        localUrl = builder.localUrl;
    }

    public Uri getLocalUrl() {
        return localUrl;
    }

    public static final class Builder extends ShareMedia.Builder<ShareVideo, Builder> {
        private Uri localUrl;

        public Builder setLocalUrl(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        @Override
        public ShareVideo build() {
            return new ShareVideo(this);
        }
    }
}
