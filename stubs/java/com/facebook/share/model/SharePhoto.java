// Stand-in for the Facebook SDK's SharePhoto: a bitmap to share, with its caption and
// user-generated flag.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto extends ShareMedia<SharePhoto, SharePhoto.Builder> {
    private final Bitmap bitmap;
    private final String caption;
    private final boolean userGenerated;

    private SharePhoto(Builder builder) {
        bitmap = builder.bitmap;
        caption = builder.caption;
        userGenerated = builder.userGenerated;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getCaption() {
        return caption;
    }

    public boolean getUserGenerated() {
        return userGenerated;
    }

    public static final class Builder extends ShareMedia.Builder<SharePhoto, Builder> {
        private Bitmap bitmap;
        private String caption;
        private boolean userGenerated;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            this.userGenerated = userGenerated;
            return this;
        }

        @Override
        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
