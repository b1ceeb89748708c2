// Stand-in for play-services-auth's GoogleSignInClient (Google sign-in stand-in). The sign-in intent
// asks for Google's sign-in screen, which can't be had here; its result carries the account
// (GoogleSignIn.EXTRA_*), as if that screen had returned it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, new ArrayList<>(options.scopes))
                .putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.email);
    }

    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
        return Tasks.forResult(null);
    }
}
