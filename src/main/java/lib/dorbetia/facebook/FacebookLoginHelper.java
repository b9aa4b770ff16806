/*
 * Keeps one login callback registered with the shared callback manager and stores the latest login
 * outcome as a JSON string. Starting a login clears the stored result. The success, cancel or
 * error callback, or a cached unexpired token, then fills it in, so callers poll getLoginResult
 * until it is non-null. getLoginInfo builds the same JSON from the current token without starting
 * a flow.
 */
package lib.dorbetia.facebook;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

import org.json.JSONObject;

public class FacebookLoginHelper implements FacebookCallback<LoginResult> {
    private static FacebookLoginHelper facebookLoginHelper = null;
    /**
     * Created lazily on first use. The constructor registers the callback, so keeping a single
     * instance keeps a single registration.
     */
    public static FacebookLoginHelper getInstance () {
        if (facebookLoginHelper == null)
            facebookLoginHelper = new FacebookLoginHelper();
        return  facebookLoginHelper;
    }
    public void destroyLoginHelper() {
        LoginManager.getInstance().logOut();
    }

    private static String TAG = "FACEBOOK_LOGIN";
    private String facebookLoginResult = null;
    
    private FacebookLoginHelper () {
        LoginManager.getInstance().registerCallback(FacebookTools.getCallbackManager(), this);
    }

    /**
     * Builds, stores and returns the result. With a null token, org.json drops the keys set to
     * null, so a cancel gives {"isSuccess":false,"message":"cancel"}. authToken is added whenever
     * a current authentication token exists, whatever the outcome. A JSON failure stores "{}".
     */
    private String setLoginResult(AccessToken accessToken, String message) {
        try {
            JSONObject data  = new JSONObject();
            data.put("isSuccess", accessToken != null);
            data.put("token", accessToken != null ? accessToken.getToken() : null);
            data.put("userId", accessToken != null ? accessToken.getUserId() : null);
            data.put("applicationId", accessToken != null ? accessToken.getApplicationId() : null);
            data.put("message", message);

            AuthenticationToken authenticationToken = AuthenticationToken.getCurrentAuthenticationToken(); 
            if (authenticationToken != null) {
                data.put("authToken", authenticationToken.getToken());
            }

            facebookLoginResult = data.toString();
        } catch (Exception e) {
            facebookLoginResult = "{}";
            e.printStackTrace();
        }
        Log.d(TAG, facebookLoginResult);
        return facebookLoginResult;
    }

    public String getLoginResult() { return facebookLoginResult; }
    /**
     * Overwrites the stored result as a side effect: "old" when the current token is live,
     * otherwise a failure result.
     */
    public String getLoginInfo() {
        // already logged in
        AccessToken accessToken  = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired() ) {
            return setLoginResult(accessToken, "old");
        }
        // account logout
        return setLoginResult(null, "failure");
    }
    

    /**
     * Always returns true. With bLoginCache set and an unexpired token, the result is set
     * synchronously with message "old"; otherwise it stays null until a callback arrives.
     */
    public boolean startLoginProcess(Activity activity, boolean bLoginCache, List<String> permissions) {
        facebookLoginResult = null;
        AccessToken accessToken  = AccessToken.getCurrentAccessToken();
        if (bLoginCache && accessToken != null && !accessToken.isExpired() ) {
            setLoginResult(accessToken, "old");
        } else {
            // Prefer the native app login, fall back to web
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
        }
        return true;
    }

    /**
     * After this, getLoginResult returns null until the next login flow sets a result.
     */
    public boolean startLogoutProcess() {
        LoginManager.getInstance().logOut();
        facebookLoginResult = null;
        return true;
    }
    
    @Override
    public void onSuccess(LoginResult loginResult) {
        setLoginResult(loginResult.getAccessToken(), "succecss");
    }

    @Override
    public void onCancel() {
        setLoginResult(null, "cancel");
    }

    @Override
    public void onError(FacebookException error) {
        setLoginResult(null, "error:" + error.getMessage());
    }
}
