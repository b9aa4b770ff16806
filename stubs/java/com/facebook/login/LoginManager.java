// Stand-in for the Facebook SDK's LoginManager: starts the login screen for a result and turns its
// answer into the current tokens and a call of the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** The login screen's intent action and request code. */
    public static final String ACTION_LOGIN = "com.facebook.login.STANDIN_LOGIN";
    public static final int REQUEST_CODE_LOGIN = 0xFB10;
    /** Request extras: the asked read permissions (ArrayList of String) and the LoginBehavior name. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_LOGIN_BEHAVIOR = "login_behavior";
    /** Answer extras: RESULT_OK with token and user id (auth token optional) is a login; an error is an error. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_AUTHENTICATION_TOKEN = "authentication_token";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void setLoginBehavior(LoginBehavior behavior) {
        loginBehavior = behavior;
    }

    /**
     * Any permission strings are passed on, while the Facebook SDK throws a FacebookException when
     * one is a publish permission.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        intent.putExtra(EXTRA_LOGIN_BEHAVIOR, loginBehavior.name());
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * Clears only the two tokens; the Facebook SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        AuthenticationToken.setCurrentAuthenticationToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE_LOGIN, (resultCode, data) -> answer(callback, resultCode, data));
    }

    private static void answer(FacebookCallback<LoginResult> callback, int resultCode, Intent data) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && token != null && userId != null) {
            // The token gets no permissions or expiry date, unlike the Facebook SDK's.
            AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId);
            String authToken = data.getStringExtra(EXTRA_AUTHENTICATION_TOKEN);
            AccessToken.setCurrentAccessToken(accessToken);
            AuthenticationToken.setCurrentAuthenticationToken(authToken == null ? null : new AuthenticationToken(authToken));
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
    }
}
