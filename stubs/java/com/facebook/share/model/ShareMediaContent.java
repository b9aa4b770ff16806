// Stand-in for the Facebook SDK's ShareMediaContent: photos and videos to share, in one list.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class ShareMediaContent extends ShareContent {
    private final List<ShareMedia<?, ?>> media;

    private ShareMediaContent(Builder builder) {
        super(builder);
        media = new ArrayList<>(builder.media);
    }

    public List<ShareMedia<?, ?>> getMedia() {
        return media;
    }

    public static final class Builder extends ShareContent.Builder<ShareMediaContent, Builder> {
        private final List<ShareMedia<?, ?>> media = new ArrayList<>();

        /** Replaces the media set so far. */
        public Builder setMedia(List<ShareMedia<?, ?>> media) {
            this.media.clear();
            this.media.addAll(media);
            return this;
        }

        @Override
        public ShareMediaContent build() {
            return new ShareMediaContent(this);
        }
    }
}
