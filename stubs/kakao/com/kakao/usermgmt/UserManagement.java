// Stand-in for the Kakao SDK (com.kakao:usermgmt), which is not served here: the user API, answered
// from the account of the open Session instead of Kakao's servers. Answers are posted to the main thread.
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;

import java.util.List;

public class UserManagement {
    private static final UserManagement instance = new UserManagement();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static UserManagement getInstance() {
        return instance;
    }

    /** Gives the signed-in user's id and the asked-for properties (null keys: all of them). */
    public void me(List<String> keys, final MeV2ResponseCallback callback) {
        final Session.Account account = Session.getCurrentSession().getAccount();
        if (account == null) {
            main.post(() -> callback.onSessionClosed(new ErrorResult("session is closed")));
            return;
        }
        final MeV2Response response = new MeV2Response(account.id,
                keys == null || keys.contains("properties.nickname") ? account.nickname : null,
                keys == null || keys.contains("kakao_account.email") ? account.email : null);
        main.post(() -> {
            callback.onSuccess(response);
            callback.onSuccessForUiThread(response);
        });
    }

    public void requestLogout(final LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        main.post(callback::onCompleteLogout);
    }
}
