// Stand-in for the Facebook SDK's ShareDialog: starts the share screen for a result with an intent
// describing the content, and turns its answer into a call of the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMedia;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    /** The share screen's intent action and request code. */
    public static final String ACTION_SHARE = "com.facebook.share.STANDIN_SHARE";
    public static final int REQUEST_CODE_SHARE = 0xFB11;

    /** Content extras (Strings unless noted); only the values given are put. */
    public static final String EXTRA_CONTENT_TYPE = "content_type"; // content class's simple name
    public static final String EXTRA_CONTENT_URL = "content_url";
    public static final String EXTRA_QUOTE = "quote";
    public static final String EXTRA_REF = "ref";
    public static final String EXTRA_PAGE_ID = "page_id";
    public static final String EXTRA_PLACE_ID = "place_id";
    public static final String EXTRA_PEOPLE_IDS = "people_ids"; // ArrayList of String
    public static final String EXTRA_CONTENT_TITLE = "content_title";
    public static final String EXTRA_CONTENT_DESCRIPTION = "content_description";
    public static final String EXTRA_MEDIA = "media"; // ArrayList of Bundle, one per photo or video, in order
    public static final String EXTRA_PREVIEW_PHOTO = "preview_photo"; // Bundle
    /** Keys of a media Bundle: kind "photo" (bitmap, caption, user_generated) or "video" (local_url). */
    public static final String MEDIA_KIND = "kind";
    public static final String MEDIA_BITMAP = "bitmap";
    public static final String MEDIA_CAPTION = "caption";
    public static final String MEDIA_USER_GENERATED = "user_generated";
    public static final String MEDIA_LOCAL_URL = "local_url";

    /** Answer extras: an error is an error, else RESULT_OK is a share, else a cancel. */
    public static final String EXTRA_ERROR = "error";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always true, while the Facebook SDK's answer depends on the content type and on what the
     * device can show.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerHandler(REQUEST_CODE_SHARE, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new Sharer.Result());
            } else {
                callback.onCancel();
            }
        });
    }

    public void show(ShareContent content) {
        // The content is not checked here, unlike the Facebook SDK, which rejects for instance a
        // photo with neither bitmap nor image URL.
        activity.startActivityForResult(screenIntent(ACTION_SHARE, content), REQUEST_CODE_SHARE);
    }

    /** An intent with the given action whose extras describe the content. */
    static Intent screenIntent(String action, ShareContent content) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_CONTENT_TYPE, content.getClass().getSimpleName());
        if (content.getContentUrl() != null) {
            intent.putExtra(EXTRA_CONTENT_URL, content.getContentUrl().toString());
        }
        putIfGiven(intent, EXTRA_REF, content.getRef());
        putIfGiven(intent, EXTRA_PAGE_ID, content.getPageId());
        putIfGiven(intent, EXTRA_PLACE_ID, content.getPlaceId());
        if (content.getPeopleIds() != null) {
            intent.putStringArrayListExtra(EXTRA_PEOPLE_IDS, new ArrayList<>(content.getPeopleIds()));
        }
        ArrayList<Bundle> media = new ArrayList<>();
        if (content instanceof ShareLinkContent) {
            putIfGiven(intent, EXTRA_QUOTE, ((ShareLinkContent) content).getQuote());
        } else if (content instanceof SharePhotoContent) {
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                media.add(describe(photo));
            }
        } else if (content instanceof ShareVideoContent) {
            ShareVideoContent video = (ShareVideoContent) content;
            if (video.getVideo() != null) {
                media.add(describe(video.getVideo()));
            }
            putIfGiven(intent, EXTRA_CONTENT_TITLE, video.getContentTitle());
            putIfGiven(intent, EXTRA_CONTENT_DESCRIPTION, video.getContentDescription());
            if (video.getPreviewPhoto() != null) {
                intent.putExtra(EXTRA_PREVIEW_PHOTO, describe(video.getPreviewPhoto()));
            }
        } else if (content instanceof ShareMediaContent) {
            List<ShareMedia<?, ?>> items = ((ShareMediaContent) content).getMedia();
            for (ShareMedia<?, ?> item : items) {
                media.add(describe(item));
            }
        }
        if (!media.isEmpty()) {
            intent.putParcelableArrayListExtra(EXTRA_MEDIA, media);
        }
        return intent;
    }

    private static Bundle describe(ShareMedia<?, ?> item) {
        Bundle bundle = new Bundle();
        if (item instanceof SharePhoto) {
            SharePhoto photo = (SharePhoto) item;
            bundle.putString(MEDIA_KIND, "photo");
            bundle.putParcelable(MEDIA_BITMAP, photo.getBitmap());
            bundle.putString(MEDIA_CAPTION, photo.getCaption());
            bundle.putBoolean(MEDIA_USER_GENERATED, photo.getUserGenerated());
        } else if (item instanceof ShareVideo) {
            ShareVideo video = (ShareVideo) item;
            bundle.putString(MEDIA_KIND, "video");
            bundle.putString(MEDIA_LOCAL_URL, video.getLocalUrl() == null ? null : video.getLocalUrl().toString());
        }
        return bundle;
    }

    private static void putIfGiven(Intent intent, String name, String value) {
        if (value != null) {
            intent.putExtra(name, value);
        }
    }
}
