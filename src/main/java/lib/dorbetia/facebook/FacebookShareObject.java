/*
 * Parses a JSON string that describes share content and exposes its fields as values for Facebook
 * share builders. The constructor parses the string once into shareObject, and every getter reads
 * from that object. If parsing fails, the object is empty and each getter returns its fallback:
 * null for strings and people IDs, empty lists for media. Media entries sit in one array under
 * MEDIA_LIST_KEY, each with a type code and a local file path. getSharePhotos and getShareVideos
 * each keep one type, while getShareMedia keeps both in array order; the video methods need a
 * Context to turn a path into a file URI.
 */
package lib.dorbetia.facebook;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.facebook.share.model.ShareMedia;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.brisarex.lib.CommonUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FacebookShareObject {
    private static String MEDIA_LIST_KEY = "MEDIA_LIST_KEY";
    private static String MEDIA_TYPE_KEY = "MEDIA_TYPE_KEY";
    private static String MEDIA_PATH_KEY = "MEDIA_PATH_KEY";
    /**
     * Type codes compared against each media entry's MEDIA_TYPE_KEY; an entry with no type reads
     * as -1 and matches neither.
     */
    private static int MEDIA_TYPE_PHOTO = 1;
    private static int MEDIA_TYPE_VIDEO = 2;

    private static String QUOTE_STRING = "QUOTE_STRING";

    /**
     * The key is the literal "CONTENT_TILE", so incoming JSON must use that exact spelling for
     * getContentTitle to find a value.
     */
    private static String CONTENT_TILE = "CONTENT_TILE";
    private static String CONTENT_DESCRIPTION = "CONTENT_DESCRIPTION";
    private static String CONTENT_URL = "CONTENT_URL";
    private static String REF_STRING = "REF_STRING";
    private JSONObject shareObject;

    private static String PEOPLE_IDS = "PEOPLE_IDS";
    private static String PLACE_ID = "PLACE_ID";
    private static String PAGE_ID = "PAGE_ID";
    private static String PHOTO_CAPTION_STRING = "PHOTO_CAPTION_STRING";
    private static String PHOTO_USER_GENERATED_BOOLEAN = "PHOTO_USER_GENERATED_BOOLEAN";

    /**
     * A parse error is printed and replaced by an empty object, so the getters simply find no
     * keys.
     */
    FacebookShareObject(String shareObjectStr) {
        try {
            this.shareObject = new JSONObject(shareObjectStr);
        } catch (JSONException e) {
            e.printStackTrace();
            this.shareObject = new JSONObject();
        }
    }

    String getContentUrl() {
        // Like the other string getters, this returns null when the key is absent, which lets
        // callers skip that builder field.
        return shareObject.optString(CONTENT_URL, null);
    }

    String getQuote() {
        return shareObject.optString(QUOTE_STRING, null);
    }

    String getRef() {
        return shareObject.optString(REF_STRING, null);
    }

    String getPageId() {
        return shareObject.optString(PAGE_ID, null);
    }

    String getPlaceId() {
        return shareObject.optString(PLACE_ID, null);
    }

    /**
     * Returns null rather than an empty list when PEOPLE_IDS is absent or not an array:
     * optJSONArray yields null, ids.length() then throws, and the catch returns null. An empty
     * array gives an empty list.
     */
    List<String> getPeopleIds() {
        try {
            List<String> data = new ArrayList<>();
            JSONArray ids = shareObject.optJSONArray(PEOPLE_IDS);
            for (int i = 0; i < ids.length(); i++) {
                data.add(ids.getString(i));
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    String getContentTitle() {
        return shareObject.optString(CONTENT_TILE, null);
    }

    String getContentDescription() {
        return shareObject.optString(CONTENT_DESCRIPTION, null);
    }

    /**
     * Each photo is decoded fully into a Bitmap from its local path at call time. The caption and
     * user-generated flag are set only when their keys are present, so the builder's defaults
     * apply otherwise.
     */
    List<SharePhoto> getSharePhotos() {
        List<SharePhoto> photos = new ArrayList<>();
        try {
            // getJSONArray throws when MEDIA_LIST_KEY is missing. If an entry is not an object,
            // the catch returns the list built so far, so photos before the bad entry are kept and
            // those after it are dropped.
            JSONArray mediaListJson = this.shareObject.getJSONArray(MEDIA_LIST_KEY);
            for (int i = 0; i < mediaListJson.length(); i++) {
                JSONObject mediaJson = mediaListJson.getJSONObject(i);
                int mediaType = mediaJson.optInt(MEDIA_TYPE_KEY, -1);
                String mediaPath = mediaJson.optString(MEDIA_PATH_KEY, null);
                // Skips entries of another type or with an empty or missing path; for example
                // {MEDIA_TYPE_KEY: 2, MEDIA_PATH_KEY: "/a.mp4"} is left for getShareVideos.
                if (mediaType != MEDIA_TYPE_PHOTO || TextUtils.isEmpty(mediaPath)) {
                    continue;
                }

                // decodeFile returns null for a missing or non-image file, and that null is passed
                // to the builder unchanged.
                SharePhoto.Builder builder = new SharePhoto.Builder()
                        .setBitmap(BitmapFactory.decodeFile(mediaPath));

                if (mediaJson.has(PHOTO_CAPTION_STRING)) {
                    builder.setCaption(mediaJson.optString(PHOTO_CAPTION_STRING, null));
                }
                if (mediaJson.has(PHOTO_USER_GENERATED_BOOLEAN)) {
                    builder.setUserGenerated(mediaJson.optBoolean(PHOTO_USER_GENERATED_BOOLEAN, false));
                }
                photos.add(builder.build());
            }
            return photos;
        } catch (Exception e) {
            e.printStackTrace();
            return photos;
        }
    }

    /**
     * Handles type-2 entries the same way getSharePhotos handles photos, but never reads the file;
     * each path becomes a URI through CommonUtils.getFileUri with the given Context.
     */
    List<ShareVideo> getShareVideos(Context context) {
        List<ShareVideo> videos = new ArrayList<>();
        try {
            JSONArray mediaListJson = this.shareObject.getJSONArray(MEDIA_LIST_KEY);
        for (int i = 0; i < mediaListJson.length(); i++) {
            JSONObject mediaJson = mediaListJson.getJSONObject(i);
            int mediaType = mediaJson.optInt(MEDIA_TYPE_KEY, -1);
            String mediaPath = mediaJson.optString(MEDIA_PATH_KEY, null);
            if (mediaType != MEDIA_TYPE_VIDEO || TextUtils.isEmpty(mediaPath)) {
                continue;
            }
            ShareVideo shareVideo = new ShareVideo.Builder()
                    .setLocalUrl(CommonUtils.getFileUri(context, new File(mediaPath)))
                    .build();
            videos.add(shareVideo);
        }
        return videos;
        } catch (Exception e) {
            e.printStackTrace();
            return videos;
        }

    }
    /**
     * Makes a single pass over the same array and returns photos and videos as one mixed list in
     * their original order. Entries with an empty path or an unknown type code are skipped, and on
     * an exception the items added so far are returned.
     */
    List<ShareMedia<?,?>> getShareMedia(Context context) {
        List<ShareMedia<?,?>> media = new ArrayList<>();
        try {
            JSONArray mediaListJson = this.shareObject.getJSONArray(MEDIA_LIST_KEY);
            for (int i = 0; i < mediaListJson.length(); i++) {
                JSONObject mediaJson = mediaListJson.getJSONObject(i);
                int mediaType = mediaJson.optInt(MEDIA_TYPE_KEY, -1);
                String mediaPath = mediaJson.optString(MEDIA_PATH_KEY, null);
                if (TextUtils.isEmpty(mediaPath)) {
                    continue;
                }

                if (mediaType == MEDIA_TYPE_PHOTO) {
                    SharePhoto.Builder builder = new SharePhoto.Builder()
                            .setBitmap(BitmapFactory.decodeFile(mediaPath));
                    if (mediaJson.has(PHOTO_CAPTION_STRING)) {
                        builder.setCaption(mediaJson.optString(PHOTO_CAPTION_STRING, null));
                    }
                    if (mediaJson.has(PHOTO_USER_GENERATED_BOOLEAN)) {
                        builder.setUserGenerated(mediaJson.optBoolean(PHOTO_USER_GENERATED_BOOLEAN, false));
                    }
                    media.add(builder.build());
                } else if (mediaType == MEDIA_TYPE_VIDEO ) {
                    ShareVideo shareVideo = new ShareVideo.Builder()
                            .setLocalUrl(CommonUtils.getFileUri(context, new File(mediaPath)))
                            .build();
                    media.add(shareVideo);
                }


            }
            return media;
        } catch (Exception e) {
            e.printStackTrace();
            return media;
        }

    }

}
