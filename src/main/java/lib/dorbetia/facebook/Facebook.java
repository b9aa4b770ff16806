/*
 * Provides static entry points for Facebook login, sharing and app-event logging, handing the work
 * to the login and share singletons. init forwards activity results to the shared callback
 * manager, which is how the login and share dialogs report back, and registers teardown on
 * destroy. It then activates app events and creates the logger that logEvent relies on. Login and
 * share calls return at once; callers read the outcome later through getLoginResult and
 * getShareResult.
 */
package lib.dorbetia.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.Arrays;
import java.util.Iterator;

import org.brisarex.lib.CommonUtils;
import org.json.JSONObject;

public class Facebook {
    public static void init () {
        // 处理Facebook回调结果
        CommonUtils.addLogicAppCallback("AppActivity-onActivityResult", (CommonUtils.P3Callback<Integer, Integer, Intent>) (requestCode, resultCode, data) -> {
            // Without this forwarding, the login and share callbacks never receive the activity
            // result, so their stored results would stay null.
            FacebookTools.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        });
        
        // 清理过程
        CommonUtils.addLogicAppCallback("AppActivity-onDestroy", (CommonUtils.EmptyCallback) () -> {
            FacebookLoginHelper.getInstance().destroyLoginHelper();
            FacebookShareHelper.getInstance(CommonUtils.activity()).destroyShareHelper();
        });

        FacebookSdk.setIsDebugEnabled(CommonUtils.getMetaData("facebook_debug", false));
        AppEventsLogger.activateApp(CommonUtils.getApp());
        // logEvent reads this logger, so init must run before any event is logged.
        sLogger = AppEventsLogger.newLogger(CommonUtils.getApp());
    }

    static AppEventsLogger sLogger;
    public static String getLoginResult() {
        return FacebookLoginHelper.getInstance().getLoginResult();
    }

    public static String getLoginInfo () {
        return FacebookLoginHelper.getInstance().getLoginInfo();
    }

    public static boolean startLogin () {
        // The cache flag is true, so an unexpired token yields an immediate "old" result instead
        // of a new login flow.
        return FacebookLoginHelper.getInstance().startLoginProcess(CommonUtils.activity(), true, Arrays.asList("public_profile"));
    }


    public static boolean logout () {
        return FacebookLoginHelper.getInstance().startLogoutProcess();
    }


    // Share
    public static String getShareResult() {
        return FacebookShareHelper.getInstance(CommonUtils.activity()).getShareResult();
    }
    public static boolean shareUrl(String urlStr) {
        // The string goes unchanged to shareLink, which reads it through FacebookShareObject as a
        // JSON description.
        return FacebookShareHelper.getInstance(CommonUtils.activity()).shareLink(urlStr);
    }

    public static boolean shareImage(String filePath) {
        // The argument goes unchanged to sharePhoto, which parses it through FacebookShareObject.
        return FacebookShareHelper.getInstance(CommonUtils.activity()).sharePhoto(filePath);
    }
    public static boolean shareVideo(String localPath) {
        return FacebookShareHelper.getInstance(CommonUtils.activity()).shareVideo(localPath);
    }
    public static boolean shareMedia(String json) {
        return FacebookShareHelper.getInstance(CommonUtils.activity()).shareMedia(json);
    }

    /**
     * An empty json logs only the event name. Otherwise only string-valued keys become bundle
     * entries; for example, {"level":"2","score":5} logs level alone. If parsing throws inside
     * tryLogic, no event is logged.
     */
    public static void logEvent (String eventName, String json) {
        if (json.isEmpty()) {
            sLogger.logEvent(eventName);
        } else {
            CommonUtils.tryLogic(()-> {
                Bundle bundle = new Bundle();
                JSONObject parms = new JSONObject(json);
                Iterator<String> keys = parms.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = parms.get(key);
                    if (value instanceof String) bundle.putString(key, (String)value);
                }
                sLogger.logEvent(eventName, bundle);
            });
        }
    }
}
