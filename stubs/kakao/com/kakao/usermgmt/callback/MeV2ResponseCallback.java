// Stand-in for the Kakao SDK (com.kakao:usermgmt), which is not served here: the answer to UserManagement.me.
package com.kakao.usermgmt.callback;

import android.util.Log;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.MeV2Response;

public abstract class MeV2ResponseCallback {
    public abstract void onSuccess(MeV2Response result);

    public abstract void onSessionClosed(ErrorResult errorResult);

    public void onSuccessForUiThread(MeV2Response result) {
    }

    public void onFailure(ErrorResult errorResult) {
        Log.w("Kakao", "me failed: " + errorResult);
    }
}
