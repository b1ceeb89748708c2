// Stand-in for play-services-auth's Auth (Google sign-in stand-in): the sign-in API's key.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    private Auth() {
    }
}
