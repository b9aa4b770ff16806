// Stand-in for Play services' GoogleSignIn: reads the sign-in screen's answer from the activity
// result's extras (named by the EXTRA_ constants below) and keeps the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    static final String TAG = "GoogleSignIn";

    /** Action of the sign-in screen's intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    /** Result extras: the account's id, email and id token; the account id's presence means signed in. */
    public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.ACCOUNT_ID";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.ID_TOKEN";
    /** Result extra (int): the failure's status code when there is no account. */
    public static final String EXTRA_STATUS_CODE = "com.google.android.gms.auth.api.signin.STATUS_CODE";
    /** Status code of a sign-in that gave no account and no status code (cancelled). */
    public static final int STATUS_CANCELED = 16;

    private static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * The context is ignored and the account lives only in a static field, so it is gone once the
     * process ends; the real method returns the account saved on the device.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    static void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null) {
            int status = data == null ? STATUS_CANCELED : data.getIntExtra(EXTRA_STATUS_CODE, STATUS_CANCELED);
            Log.i(TAG, "sign-in failed status=" + status);
            return Tasks.forException(new ApiException(status, "sign-in gave no account"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id,
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN));
        setLastSignedInAccount(account);
        Log.i(TAG, "signed in id=" + id + " email=" + account.getEmail()
                + " idToken=" + (account.getIdToken() != null));
        return Tasks.forResult(account);
    }
}
