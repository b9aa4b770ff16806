// Stand-in for Play services' GoogleSignInClient: makes the sign-in screen's intent and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The sign-in screen's intent; its answer comes back as an activity result. */
    public Intent getSignInIntent() {
        Log.i(GoogleSignIn.TAG, "getSignInIntent email=" + options.requestEmail
                + " serverClientId=" + options.serverClientId);
        // The intent carries only an action; the real client returns an intent that opens Play
        // services' own sign-in screen.
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /** Forgets the last signed-in account. */
    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
        Log.i(GoogleSignIn.TAG, "signOut");
        return Tasks.forResult(null);
    }
}
