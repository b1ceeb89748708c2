// Stand-in for the Kakao SDK (com.kakao:usermgmt), which is not served here: told when logout is done.
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
