// Stand-in for the Facebook SDK's ShareContent: what every shared content keeps (content URL, ref,
// page, place and people ids), with the builder setters for them.
package com.facebook.share.model;

import android.net.Uri;

import java.util.List;

public abstract class ShareContent {
    private final Uri contentUrl;
    private final String ref;
    private final String pageId;
    private final String placeId;
    private final List<String> peopleIds;

    protected ShareContent(Builder<?, ?> builder) {
        contentUrl = builder.contentUrl;
        ref = builder.ref;
        pageId = builder.pageId;
        placeId = builder.placeId;
        peopleIds = builder.peopleIds;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public String getRef() {
        return ref;
    }

    public String getPageId() {
        return pageId;
    }

    public String getPlaceId() {
        return placeId;
    }

    public List<String> getPeopleIds() {
        return peopleIds;
    }

    public abstract static class Builder<C extends ShareContent, B extends Builder<C, B>> {
        private Uri contentUrl;
        private String ref;
        private String pageId;
        private String placeId;
        private List<String> peopleIds;

        public B setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return self();
        }

        public B setRef(String ref) {
            this.ref = ref;
            return self();
        }

        public B setPageId(String pageId) {
            this.pageId = pageId;
            return self();
        }

        public B setPlaceId(String placeId) {
            this.placeId = placeId;
            return self();
        }

        public B setPeopleIds(List<String> peopleIds) {
            this.peopleIds = peopleIds;
            return self();
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public abstract C build();
    }
}
