// Stand-in for the Kakao SDK (com.kakao:util), which is not served here: the SDK's error.
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
    public KakaoException(String message) {
        super(message);
    }
}
