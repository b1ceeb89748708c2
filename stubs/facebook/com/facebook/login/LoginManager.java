// Stand-in for the Facebook SDK (com.facebook.android:facebook-login). Facebook can't sign anyone in
// here: logIn starts the Facebook login screen for a result, and the account comes back in that
// result (EXTRA_* below), as if Facebook's screen had returned it, granting the asked-for permissions.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.action.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.extra.PERMISSIONS";
    /** The result's account (Strings); a result without an id is a cancelled login. */
    public static final String EXTRA_USER_ID = "com.facebook.login.extra.USER_ID";
    public static final String EXTRA_NAME = "com.facebook.login.extra.NAME";
    public static final String EXTRA_EMAIL = "com.facebook.login.extra.EMAIL";
    /** A failed login carries its message here. */
    public static final String EXTRA_ERROR = "com.facebook.login.extra.ERROR";
    /** The SDK's login request code (0xface). */
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    private Set<String> requestedPermissions = Collections.emptySet();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new HashSet<>(permissions);
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.w("LoginManager", "no Facebook login screen", e);
        }
    }

    /** The stand-in keeps no login of its own (each one lives in its LoginResult), so there is nothing to drop. */
    public void logOut() {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
            if (data != null && data.hasExtra(EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            } else if (resultCode != Activity.RESULT_OK || userId == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(userId, data.getStringExtra(EXTRA_NAME),
                        data.getStringExtra(EXTRA_EMAIL), requestedPermissions)));
            }
        });
    }
}
