// Stand-in for the Facebook SDK's ShareMedia: the common type of SharePhoto and ShareVideo, each
// made by its own builder.
package com.facebook.share.model;

public abstract class ShareMedia<M extends ShareMedia<M, B>, B extends ShareMedia.Builder<M, B>> {
    public abstract static class Builder<M extends ShareMedia<M, B>, B extends Builder<M, B>> {
        public abstract M build();
    }
}
