// Stand-in for play-services-auth's GoogleSignInOptions (Google sign-in stand-in): what the sign-in
// asks for. No ID token or server auth code can be issued here, so those client ids are not kept.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.singletonList("profile"), false);

    final List<String> scopes;
    final boolean email;

    private GoogleSignInOptions(List<String> scopes, boolean email) {
        this.scopes = scopes;
        this.email = email;
    }

    public static final class Builder {
        private final List<String> scopes;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            email = options.email;
        }

        /**
         * Scopes go into a list, so a repeated scope is kept twice; the real builder holds them in
         * a set.
         */
        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope.getScopeUri());
            for (Scope s : more) scopes.add(s.getScopeUri());
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(Collections.unmodifiableList(new ArrayList<>(scopes)), email);
        }
    }
}
