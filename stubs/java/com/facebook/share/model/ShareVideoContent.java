// Stand-in for the Facebook SDK's ShareVideoContent: a video to share, with title, description and
// preview photo.
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent {
    private final ShareVideo video;
    private final String contentTitle;
    private final String contentDescription;
    private final SharePhoto previewPhoto;

    private ShareVideoContent(Builder builder) {
        super(builder);
        video = builder.video;
        contentTitle = builder.contentTitle;
        contentDescription = builder.contentDescription;
        previewPhoto = builder.previewPhoto;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public SharePhoto getPreviewPhoto() {
        return previewPhoto;
    }

    public static final class Builder extends ShareContent.Builder<ShareVideoContent, Builder> {
        private ShareVideo video;
        private String contentTitle;
        private String contentDescription;
        private SharePhoto previewPhoto;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setPreviewPhoto(SharePhoto previewPhoto) {
            this.previewPhoto = previewPhoto;
            return this;
        }

        @Override
        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
