// Stand-in for play-services-auth's GoogleSignIn (Google sign-in stand-in). Reads the account from the
// sign-in screen's result (the EXTRA_* keys below) and keeps the last signed-in account in memory.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Asked for: the scopes (String list) and whether the email is wanted (boolean). */
    public static final String EXTRA_SCOPES = "com.google.android.gms.auth.extra.SCOPES";
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.extra.REQUEST_EMAIL";
    /** The result's account (Strings); a result without an id is a cancelled sign-in. */
    public static final String EXTRA_ID = "com.google.android.gms.auth.extra.ID";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.extra.EMAIL";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.extra.DISPLAY_NAME";

    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "sign-in cancelled")));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME));
        setLastSignedInAccount(account);
        return Tasks.forResult(account);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedIn = account;
    }
}
