// Stand-in for the Kakao SDK (com.kakao:auth), which is not served here: the way a session is opened.
package com.kakao.auth;

public enum AuthType {
    KAKAO_ACCOUNT
}
