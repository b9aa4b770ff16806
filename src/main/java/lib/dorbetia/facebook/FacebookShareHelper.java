/*
 * Drives the Facebook share dialogs and records the outcome of the last share as a JSON string.
 * One instance holds an activity and a ShareDialog whose callback is registered with the shared
 * callback manager. Each share method clears the stored result, builds content and shows a dialog;
 * the success, cancel or error callback later writes the outcome. The JSON-driven methods parse
 * their input through FacebookShareObject and return false when the required URL or media is
 * missing. Otherwise they return whether that dialog type can be shown.
 */
package lib.dorbetia.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.List;

import org.brisarex.lib.CommonUtils;
import org.json.JSONObject;

public class FacebookShareHelper implements FacebookCallback<Sharer.Result>{
    private static FacebookShareHelper facebookShareHelper = null;
    /**
     * The activity is used only when the instance is first created; later calls ignore the
     * argument, so the dialog stays bound to the first activity.
     */
    public static FacebookShareHelper getInstance (Activity activity) {
        if (facebookShareHelper == null)
        facebookShareHelper = new FacebookShareHelper(activity);
        return  facebookShareHelper;
    }
    public void destroyShareHelper () {

    }

    private static String TAG = "FACEBOOK_SHARE";


    /**
     * Used for the message dialog and passed to FacebookShareObject when reading videos and media.
     */
    private Activity currentContext;
    /**
     * Created once; every feed share goes through it, so its registered callback receives all feed
     * outcomes.
     */
    private ShareDialog shareDialog;
    /**
     * Null before any share and while a share is pending; callers poll getShareResult until it is
     * set.
     */
    private String facebookShareResult = null;

    
    private FacebookShareHelper (Activity activity) {
        currentContext = activity;
        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(FacebookTools.getCallbackManager(), this);
    }
    public String getShareResult() { return facebookShareResult; }

    /**
     * Stores and returns the outcome, with "{}" on a JSON failure. Example: a cancel stores
     * {"isSuccess":false,"error":""}.
     */
    private String setShareResult (boolean status, String errorMessage) {
        try {
            JSONObject data = new JSONObject();
            data.put("isSuccess", status);
            data.put("error", errorMessage);

            facebookShareResult = data.toString();
        } catch (Exception e) {
            facebookShareResult = "{}";
            e.printStackTrace();
        }

        Log.d(TAG, facebookShareResult);

        return facebookShareResult;
    }

    @Override
    public void onSuccess(Sharer.Result result) {
        // Success stores an empty error string rather than omitting the key.
        setShareResult(true, "");
    }

    @Override
    public void onCancel() {
        setShareResult(false, "");
    }

    @Override
    public void onError(FacebookException error) {
        // The error field carries the text that getMessageFromThrowable extracts from the
        // exception.
        setShareResult(false, CommonUtils.getMessageFromThrowable(error)); 
    }



    /*
    Share url to facebook
     */
    public boolean shareUrlToFacebook(String url) {
        // Returns true whether or not the dialog was shown; the real outcome arrives only through
        // getShareResult.
        facebookShareResult = null;

        boolean canShow = ShareDialog.canShow(ShareLinkContent.class);
        if (canShow) {
            ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
            shareDialog.show(content);
        }
        return true;
    }

    /*
    Share image to FB
    */
    public boolean shareImageToFacebook(String imageFile) {
        facebookShareResult = null;

        // The whole image is decoded into a Bitmap in memory and passed to the feed share dialog
        // as one photo.
        Bitmap bm = BitmapFactory.decodeFile(imageFile);
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bm).build();
        SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();
        shareDialog.show(photoContent);
        return true;
    }

    /**
     * Builds the same photo content as shareImageToFacebook but shows it through MessageDialog on
     * the stored activity instead of the feed dialog.
     */
    public boolean shareImageToFacebookDialog(String imageFile) {
        facebookShareResult = null;

        Bitmap bm = BitmapFactory.decodeFile(imageFile);
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bm).build();
        SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();

        MessageDialog.show(currentContext, photoContent);
        return true;
    }


    /**
     * Expects a JSON string. The content URL is the only required field. Each optional field is
     * applied only when non-empty, and people ids only when non-null.
     */
    public boolean shareLink(String shareJsonString) {
        facebookShareResult = null;

        FacebookShareObject shareObj = new FacebookShareObject(shareJsonString);
        ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder();

        // required
        String contentURLString = shareObj.getContentUrl();
        if (TextUtils.isEmpty(contentURLString)) {
            // A missing URL returns false before any dialog is queried, and the stored result
            // stays null.
            return false;
        } else {
            linkContentBuilder.setContentUrl(Uri.parse(contentURLString));
        }

        // optional
        if (!TextUtils.isEmpty(shareObj.getQuote())) {
            linkContentBuilder.setQuote(shareObj.getQuote());
        }

        if (!TextUtils.isEmpty(shareObj.getRef())) {
            linkContentBuilder.setRef(shareObj.getRef());
        }

        if (!TextUtils.isEmpty(shareObj.getPageId())) {
            linkContentBuilder.setPageId(shareObj.getPageId());
        }

        if (!TextUtils.isEmpty(shareObj.getPlaceId())) {
            linkContentBuilder.setPlaceId(shareObj.getPlaceId());
        }

        if (shareObj.getPeopleIds() != null) {
            linkContentBuilder.setPeopleIds(shareObj.getPeopleIds());
        }


        boolean canShow = ShareDialog.canShow(ShareLinkContent.class);
        if (canShow) {
            ShareLinkContent content = linkContentBuilder.build();
            shareDialog.show(content);
        }

        // False here means the content was valid but no dialog appeared, so no callback will set a
        // share result.
        return canShow;
    }

    /**
     * Requires at least one photo parsed from the JSON; the optional fields follow the same
     * non-empty rule as shareLink.
     */
    public boolean sharePhoto(String shareJsonString) {
        facebookShareResult = null;

        FacebookShareObject shareObj = new FacebookShareObject(shareJsonString);
        SharePhotoContent.Builder photoContentBuilder = new SharePhotoContent.Builder();

        // required
        List<SharePhoto> sharePhotoList = shareObj.getSharePhotos();
        if (sharePhotoList.size() == 0) {
            // An empty photo list returns false without showing anything.
            return false;
        } else {
            photoContentBuilder.setPhotos(sharePhotoList);
        }

        // optional
        if (!TextUtils.isEmpty(shareObj.getContentUrl())) {
            photoContentBuilder.setContentUrl(Uri.parse(shareObj.getContentUrl()));
        }

        if (!TextUtils.isEmpty(shareObj.getRef())) {
            photoContentBuilder.setRef(shareObj.getRef());
        }

        if (!TextUtils.isEmpty(shareObj.getPageId())) {
            photoContentBuilder.setPageId(shareObj.getPageId());
        }

        if (!TextUtils.isEmpty(shareObj.getPlaceId())) {
            photoContentBuilder.setPlaceId(shareObj.getPlaceId());
        }

        if (shareObj.getPeopleIds() != null) {
            photoContentBuilder.setPeopleIds(shareObj.getPeopleIds());
        }


        boolean canShow = ShareDialog.canShow(SharePhotoContent.class);
        if (canShow) {
            SharePhotoContent content = photoContentBuilder.build();
            shareDialog.show(content);
        }

        return canShow;
    }

    /**
     * Only the first parsed video is shared, and any extra entries are ignored. Title and
     * description are optional here in addition to the common fields.
     */
    public boolean shareVideo(String shareJsonString) {
        facebookShareResult = null;

        FacebookShareObject shareObj = new FacebookShareObject(shareJsonString);
        ShareVideoContent.Builder videoContentBuilder = new ShareVideoContent.Builder();

        // required
        List<ShareVideo> shareVideoList = shareObj.getShareVideos(currentContext);
        if (shareVideoList.size() == 0) {
            return false;
        } else {
            videoContentBuilder.setVideo(shareVideoList.get(0));
        }

        // optional
        if (!TextUtils.isEmpty(shareObj.getContentUrl())) {
            videoContentBuilder.setContentUrl(Uri.parse(shareObj.getContentUrl()));
        }

        if (!TextUtils.isEmpty(shareObj.getRef())) {
            videoContentBuilder.setRef(shareObj.getRef());
        }

        if (!TextUtils.isEmpty(shareObj.getPageId())) {
            videoContentBuilder.setPageId(shareObj.getPageId());
        }

        if (!TextUtils.isEmpty(shareObj.getPlaceId())) {
            videoContentBuilder.setPlaceId(shareObj.getPlaceId());
        }

        if (shareObj.getPeopleIds() != null) {
            videoContentBuilder.setPeopleIds(shareObj.getPeopleIds());
        }

        if (!TextUtils.isEmpty(shareObj.getContentTitle())) {
            videoContentBuilder.setContentTitle(shareObj.getContentTitle());
        }

        if (!TextUtils.isEmpty(shareObj.getContentDescription())) {
            videoContentBuilder.setContentDescription(shareObj.getContentDescription());
        }

        // The first parsed photo, if there is one, becomes the video's preview image, so the same
        // JSON can supply both the video and its thumbnail.
        if (shareObj.getSharePhotos().size() != 0) {
            videoContentBuilder.setPreviewPhoto(shareObj.getSharePhotos().get(0));
        }

        boolean canShow = ShareDialog.canShow(ShareVideoContent.class);
        if (canShow) {
            ShareVideoContent content = videoContentBuilder.build();
            shareDialog.show(content);
        }
        return canShow;
    }

    /**
     * Shares photos and videos together in one post. The raw list from getShareMedia goes to
     * setMedia as is, and an empty list returns false before any dialog.
     */
    public boolean shareMedia(String shareJsonString) {
        facebookShareResult = null;

        FacebookShareObject shareObj = new FacebookShareObject(shareJsonString);
        ShareMediaContent.Builder mediaContentBuilder = new ShareMediaContent.Builder();


        // required
        List shareMediaList = shareObj.getShareMedia(currentContext);
        if (shareMediaList.size() == 0) {
            return false;
        } else {
            mediaContentBuilder.setMedia(shareMediaList);
        }

        // optional
        if (!TextUtils.isEmpty(shareObj.getContentUrl())) {
            mediaContentBuilder.setContentUrl(Uri.parse(shareObj.getContentUrl()));
        }

        if (!TextUtils.isEmpty(shareObj.getRef())) {
            mediaContentBuilder.setRef(shareObj.getRef());
        }

        if (!TextUtils.isEmpty(shareObj.getPageId())) {
            mediaContentBuilder.setPageId(shareObj.getPageId());
        }

        if (!TextUtils.isEmpty(shareObj.getPlaceId())) {
            mediaContentBuilder.setPlaceId(shareObj.getPlaceId());
        }

        if (shareObj.getPeopleIds() != null) {
            mediaContentBuilder.setPeopleIds(shareObj.getPeopleIds());
        }

        // As with the other JSON shares, the return value reports dialog availability, not whether
        // the user completed the share.
        boolean canShow = ShareDialog.canShow(ShareMediaContent.class);
        if (canShow) {
            ShareMediaContent content = mediaContentBuilder.build();
            shareDialog.show(content);
        }
        return canShow;
    }

}
