package lib.dorbetia.google.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import lib.dorbetia.google.play.GooglePlayHelper;

import org.brisarex.lib.CommonUtils;
import org.json.JSONObject;

/**
 * Keeps one shared GoogleSignInClient and the latest sign-in outcome as a JSON string.
 */
public class GoogleLoginHelper {
    /**
     * 发起Google登陆时使用
     */
    private static int GOOGLE_SIGNIN_CODE = 1 << 14;
    static private String googleLoginResult; // null : 尚无结果 ; {} isSuccess = false : 失败; {} isSuccess = true : 调用成功
    private static GoogleSignInClient googleSignInClient = null;

    /**
     * Builds the client only once. Later calls reuse it even with a different Activity. Always
     * returns true.
     */
    public static boolean initGoogleLogin(Activity activity) {
        if (googleSignInClient == null) {
            String serverClientId = "";
            try {
                int resId = activity.getResources().getIdentifier("server_client_id", "string", activity.getPackageName());
                // If the resource is missing, the exception is only printed and the client is
                // built without asking for an ID token.
                serverClientId = activity.getResources().getString(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail();
            // The builder rejects an empty server client id.
            if (!serverClientId.isEmpty()) {
                builder.requestIdToken(serverClientId);
            }
            GoogleSignInOptions gso = builder.build();

            // Build a GoogleSignInClient with the options specified by gso.
            googleSignInClient = GoogleSignIn.getClient(activity, gso);
        }
        return true;
    }

    public static void handleGoogleSignInResult(int requestCode, Intent data) {

        if (googleSignInClient == null) {
            return;
        }

        if (requestCode != GOOGLE_SIGNIN_CODE) {
            return;
        }

        // A result without an Intent, such as a cancelled screen, is recorded as a failure.
        if (data == null) {
            setGoogleLoginResult(null, "failure, no result data");
            return;
        }

        try {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleSignInAccount account = task.getResult(ApiException.class);
            setGoogleLoginResult(account, "success");
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            setGoogleLoginResult(null,  "failure, error_code:" + e.getStatusCode() + ", error_msg:" + e.toString());
        }
    }

    /**
     * JSONObject.put with a null value removes the key. On failure the record therefore holds only
     * isSuccess=false and message. isSuccess depends solely on account being non-null.
     */
    public static String setGoogleLoginResult(GoogleSignInAccount account, String message){
        try {
            JSONObject record = new JSONObject();
            record.put("isSuccess", (account != null));
            record.put("token", account!=null ? account.getIdToken() : null);
            record.put("userId", account!=null ? account.getId() : null);
            record.put("email", account!=null ? account.getEmail() : null);
            record.put("message", message);
            googleLoginResult = record.toString();
        }
        catch (Exception e){
            // json错误?
            googleLoginResult = "{}";
            e.printStackTrace();
        }
        // 只记录结果信息，不记录令牌
        Log.e("---> google-result", "" + message);
        return googleLoginResult;
    }

    public static String getGoogleLoginResult(){
        return googleLoginResult;
    }

    public static boolean startGoogleLogin(Activity activity) {
        // Cleared first so a poll cannot pick up the previous attempt's result.
        googleLoginResult = null; // 重置

        // Guarantees googleSignInClient is non-null before the next line.
        initGoogleLogin(activity);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, GOOGLE_SIGNIN_CODE );

        return true;
    }

    public static boolean startGoogleLogout(Activity activity) {
        try {
            // Play services are checked before touching the client. The exception path reports to
            // script and returns false.
            int code = GooglePlayHelper.getGoogleAvailabilityCode(activity, false);
            if (code != ConnectionResult.SUCCESS) {
                // 不支持GooglePlay服务
                return false;
            }

            initGoogleLogin(activity);

            // signOut returns a Task that is not awaited. True means sign-out was requested, not
            // that it finished.
            googleSignInClient.signOut();
            googleLoginResult = null; // 重置

            return true;
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
            return false;
        }
    }
}
