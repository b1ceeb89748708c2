// Stand-in for the Kakao SDK (com.kakao:auth), which is not served here. Kakao can't sign anyone in
// on this machine: open() starts the Kakao login screen for a result, and the account comes back in
// that result (extras below), as if Kakao's screen had returned it. The open session is kept in memory.
package com.kakao.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public static final String ACTION_LOGIN = "com.kakao.auth.action.LOGIN";
    public static final String EXTRA_AUTH_TYPE = "com.kakao.auth.extra.AUTH_TYPE";
    /** The result's account: id (long), nickname and email (Strings). */
    public static final String EXTRA_USER_ID = "com.kakao.auth.extra.USER_ID";
    public static final String EXTRA_NICKNAME = "com.kakao.auth.extra.NICKNAME";
    public static final String EXTRA_EMAIL = "com.kakao.auth.extra.EMAIL";
    public static final int REQUEST_CODE = 0x4B41;

    private static final Session current = new Session();

    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private Account account;

    public static Session getCurrentSession() {
        return current;
    }

    public synchronized void addCallback(ISessionCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public synchronized void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    /** Reopens a session that is still open from an earlier login; false if there is none. */
    public boolean checkAndImplicitOpen() {
        if (getAccount() == null) return false;
        notifyOpened();
        return true;
    }

    public void open(AuthType authType, Activity activity) {
        Intent intent = new Intent(ACTION_LOGIN).putExtra(EXTRA_AUTH_TYPE, authType.name());
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            notifyFailed(new KakaoException("no Kakao login screen: " + e.getMessage()));
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_USER_ID)) {
            synchronized (this) {
                account = new Account(data.getLongExtra(EXTRA_USER_ID, 0),
                        data.getStringExtra(EXTRA_NICKNAME), data.getStringExtra(EXTRA_EMAIL));
            }
            notifyOpened();
        } else {
            notifyFailed(new KakaoException("Kakao login canceled"));
        }
        return true;
    }

    /** The signed-in account, or null when the session is closed. */
    public synchronized Account getAccount() {
        return account;
    }

    /** Ends the session (logout). */
    public synchronized void close() {
        account = null;
    }

    private void notifyOpened() {
        for (ISessionCallback callback : snapshot()) callback.onSessionOpened();
    }

    private void notifyFailed(KakaoException e) {
        for (ISessionCallback callback : snapshot()) callback.onSessionOpenFailed(e);
    }

    private synchronized List<ISessionCallback> snapshot() {
        return new ArrayList<>(callbacks);
    }

    public static final class Account {
        public final long id;
        public final String nickname;
        public final String email;

        Account(long id, String nickname, String email) {
            this.id = id;
            this.nickname = nickname;
            this.email = email;
        }
    }
}
