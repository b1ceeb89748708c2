// Stand-in for the Kakao SDK (com.kakao:plusfriend), which is not served here: opens the Kakao
// channel page of the given id (KakaoTalk or a browser handles it).
package com.kakao.plusfriend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kakao.util.exception.KakaoException;

public class PlusFriendService {
    private static final PlusFriendService instance = new PlusFriendService();

    public static PlusFriendService getInstance() {
        return instance;
    }

    public void addFriend(Context context, String plusFriendId) {
        if (plusFriendId == null || plusFriendId.isEmpty()) throw new KakaoException("no channel id");
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://pf.kakao.com/" + Uri.encode(plusFriendId) + "/friend"));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new KakaoException("no app can open " + intent.getData());
        }
    }
}
