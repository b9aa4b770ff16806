/*
 * Tests the Facebook bridge (Facebook, FacebookShareHelper, FacebookTools) in a launched activity.
 * Login and share calls start a screen for a result; the test answers it through receiveResult,
 * and the bridge then exposes JSON through getLoginResult, getLoginInfo or getShareResult. Share
 * calls take JSON with CONTENT_URL and QUOTE_STRING, or a MEDIA_LIST_KEY of items, each with
 * MEDIA_TYPE_KEY (1 photo, 2 video) and MEDIA_PATH_KEY. FacebookShareHelper keeps a static
 * instance bound to its first activity, so each test clears it before use.
 */
package lib.dorbetia.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.login.LoginManager;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.ActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FacebookTest extends ActivityTest {
    /** The share helper keeps the first activity; on a device that one lives as long as the process. */
    @Before
    public void newProcess() throws Exception {
        // The field is private, so it is reached by reflection and set to null; otherwise a later
        // test would keep the earlier test's destroyed activity.
        Field helper = FacebookShareHelper.class.getDeclaredField("facebookShareHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    private Intent screen() {
        // Takes the next activity started for a result off Robolectric's record, so each call sees
        // a newer screen.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent screen, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(screen, resultCode, data);
        // Runs the main looper so any work the result posts has run before the result getters are
        // read.
        idle();
    }

    @Test
    public void loginAnswerGivesTokenUntilDestroy() throws Exception {
        // Logging out first drops any token held from an earlier login, so startLogin has to open
        // the login screen.
        Facebook.logout();
        assertTrue(Facebook.startLogin());
        Intent screen = screen();
        assertEquals(LoginManager.ACTION_LOGIN, screen.getAction());
        // A successful answer carries access token, user id and authentication token extras, which
        // reappear in getLoginResult's JSON.
        answer(screen, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "tok")
                .putExtra(LoginManager.EXTRA_USER_ID, "u1").putExtra(LoginManager.EXTRA_AUTHENTICATION_TOKEN, "auth"));
        JSONObject result = new JSONObject(Facebook.getLoginResult());
        assertTrue(result.getBoolean("isSuccess"));
        assertEquals("tok", result.getString("token"));
        assertEquals("u1", result.getString("userId"));
        assertEquals("000000000000000", result.getString("applicationId"));
        assertEquals("auth", result.getString("authToken"));
        // getLoginInfo describes the held token apart from the login result: its message is "old"
        // while the activity lives and "failure" once it is destroyed.
        assertEquals("old", new JSONObject(Facebook.getLoginInfo()).getString("message"));
        Facebook.startLogin(); // a held token answers at once, without the screen
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        controller.pause().stop().destroy();
        assertEquals("{\"isSuccess\":false,\"message\":\"failure\"}", Facebook.getLoginInfo());
    }

    @Test
    public void loginCancelErrorAndLogout() throws Exception {
        Facebook.logout();
        Facebook.startLogin();
        // A cancel yields "cancel", an OK answer with an error extra yields "error:" plus that
        // error, and logout clears the result to null.
        answer(screen(), Activity.RESULT_CANCELED, null);
        assertEquals("{\"isSuccess\":false,\"message\":\"cancel\"}", Facebook.getLoginResult());
        Facebook.startLogin();
        answer(screen(), Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"));
        assertEquals("error:denied", new JSONObject(Facebook.getLoginResult()).getString("message"));
        Facebook.logout();
        assertNull(Facebook.getLoginResult());
    }

    private String png() throws Exception {
        File file = new File(activity.getFilesDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 4x4 PNG so the share code can decode a bitmap from the path.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static String media(int type, String path, String extra) {
        // Builds one MEDIA_LIST_KEY item; extra is appended after the path, so when it is not
        // empty it must start with a comma.
        return "{\"MEDIA_TYPE_KEY\":" + type + ",\"MEDIA_PATH_KEY\":\"" + path + "\"" + extra + "}";
    }

    @Test
    public void shareJsonOpensShareScreenWithContent() throws Exception {
        String photo = media(1, png(), ",\"PHOTO_CAPTION_STRING\":\"cap\",\"PHOTO_USER_GENERATED_BOOLEAN\":true");
        // The video file is never written; only its path is needed to build the content URI.
        String video = media(2, new File(activity.getFilesDir(), "v.mp4").getPath(), "");
        assertTrue(Facebook.shareUrl("{\"CONTENT_URL\":\"https://a.example/x\",\"QUOTE_STRING\":\"q\"}"));
        Intent screen = screen();
        assertEquals(ShareDialog.ACTION_SHARE, screen.getAction());
        assertEquals("https://a.example/x", screen.getStringExtra(ShareDialog.EXTRA_CONTENT_URL));
        assertEquals("q", screen.getStringExtra(ShareDialog.EXTRA_QUOTE));
        answer(screen, Activity.RESULT_OK, new Intent());
        // An OK answer with no error extra gives isSuccess true and an empty error.
        assertEquals("{\"isSuccess\":true,\"error\":\"\"}", Facebook.getShareResult());

        assertTrue(Facebook.shareImage("{\"MEDIA_LIST_KEY\":[" + photo + "]}"));
        Bundle shared = screen().<Bundle>getParcelableArrayListExtra(ShareDialog.EXTRA_MEDIA).get(0);
        assertEquals("cap", shared.getString(ShareDialog.MEDIA_CAPTION));
        assertTrue(shared.getBoolean(ShareDialog.MEDIA_USER_GENERATED));

        // A video share whose list also holds a photo sends the video as media and uses the photo,
        // with its caption, as the preview.
        assertTrue(Facebook.shareVideo("{\"MEDIA_LIST_KEY\":[" + photo + "," + video + "]}"));
        screen = screen();
        // Local files are shared as FileProvider content URIs made of the provider authority, the
        // files path name and the file name.
        assertEquals("content://com.dorbetia.balootcompetition.provider/files/v.mp4",
                screen.<Bundle>getParcelableArrayListExtra(ShareDialog.EXTRA_MEDIA).get(0).getString(ShareDialog.MEDIA_LOCAL_URL));
        assertEquals("cap", screen.getBundleExtra(ShareDialog.EXTRA_PREVIEW_PHOTO).getString(ShareDialog.MEDIA_CAPTION));

        // shareMedia keeps the list's order and marks each item's kind.
        assertTrue(Facebook.shareMedia("{\"MEDIA_LIST_KEY\":[" + video + "," + photo + "]}"));
        List<Bundle> items = screen().getParcelableArrayListExtra(ShareDialog.EXTRA_MEDIA);
        assertEquals("video", items.get(0).getString(ShareDialog.MEDIA_KIND));
        assertEquals("photo", items.get(1).getString(ShareDialog.MEDIA_KIND));
    }

    @Test
    public void shareWithoutContentFailsAndScreenAnswersSetResult() throws Exception {
        // A URL share without CONTENT_URL and a video share without a video both return false,
        // start no screen and leave the share result null.
        assertFalse(Facebook.shareUrl("{\"QUOTE_STRING\":\"q\"}"));
        assertFalse(Facebook.shareVideo("{\"MEDIA_LIST_KEY\":[" + media(1, png(), "") + "]}"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(Facebook.getShareResult());

        // The helper can also be called directly with a plain URL or image path; its answers land
        // in the same getShareResult.
        FacebookShareHelper helper = FacebookShareHelper.getInstance(activity);
        assertTrue(helper.shareUrlToFacebook("https://b.example/"));
        Intent screen = screen();
        assertEquals("https://b.example/", screen.getStringExtra(ShareDialog.EXTRA_CONTENT_URL));
        // A cancel gives isSuccess false with an empty error.
        answer(screen, Activity.RESULT_CANCELED, null);
        assertEquals("{\"isSuccess\":false,\"error\":\"\"}", Facebook.getShareResult());
        assertTrue(helper.shareImageToFacebook(png()));
        screen = screen();
        // An image share from a path sends the decoded bitmap itself rather than a URI.
        assertNotNull(screen.<Bundle>getParcelableArrayListExtra(ShareDialog.EXTRA_MEDIA).get(0).getParcelable(ShareDialog.MEDIA_BITMAP));
        answer(screen, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_ERROR, "no network"));
        assertTrue(new JSONObject(Facebook.getShareResult()).getString("error").contains("no network"));
        // shareImageToFacebookDialog opens the message screen instead, and its OK answer leaves
        // getShareResult null.
        assertTrue(helper.shareImageToFacebookDialog(png()));
        screen = screen();
        assertEquals(MessageDialog.ACTION_MESSAGE, screen.getAction());
        answer(screen, Activity.RESULT_OK, null);
        assertNull(Facebook.getShareResult());
    }

    @Test
    public void eventsAndInfo() throws Exception {
        Facebook.logEvent("start", "");
        // Only string parameters reach the logged event, so level 3 is missing from {mode=hard};
        // empty parameters log the event name alone.
        Facebook.logEvent("level_up", "{\"mode\":\"hard\",\"level\":3}");
        assertTrue(logs("Facebook").containsAll(List.of("logEvent start", "logEvent level_up {mode=hard}")));
        // The graph version set here is the one getFacebookInfo then reports.
        FacebookTools.setGraphVersion("v9.0");
        JSONObject info = new JSONObject(FacebookTools.getFacebookInfo());
        assertEquals("v9.0", info.getString("graphVersion"));
        assertEquals("000000000000000", info.getString("applicationId"));
    }
}
