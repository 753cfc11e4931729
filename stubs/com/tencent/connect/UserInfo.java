/*
 * Stand-in for the QQ sign-in and share SDK: the account's profile. getUserInfo answers at once
 * from the sign-in result the token carries: if it has a "nickname", onComplete gets a JSONObject
 * with ret 0 and the profile fields that result has (nickname, gender, province, city,
 * figureurl_qq_1, figureurl_qq_2); otherwise onError(-1).
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private static final String[] PROFILE_FIELDS = {
            "nickname", "gender", "province", "city", "figureurl_qq_1", "figureurl_qq_2"};

    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(IUiListener listener) {
        JSONObject result = mToken.result;
        // Unlike the real SDK, which fetches the profile over the network using the token, this
        // stub reads only the stored sign-in result. A result without "nickname" therefore always
        // fails.
        if (result == null || !result.has("nickname")) {
            listener.onError(new UiError(-1, "no profile", null));
            return;
        }

        JSONObject info = new JSONObject();
        try {
            info.put("ret", 0);
            for (String field : PROFILE_FIELDS) {
                if (result.has(field)) {
                    info.put(field, result.get(field));
                }
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-1, "bad profile", e.getMessage()));
            return;
        }
        listener.onComplete(info);
    }
}
