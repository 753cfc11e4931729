/*
 * Stand-in for the QQ sign-in and share SDK: its entry point. Nothing here talks to a QQ app or
 * server.
 * - login starts nothing; the sign-in result comes back as the QQ app's result intent, which the
 *   activity hands to handleResultData (request code 11101).
 * - handleResultData takes the JSON string in the intent's String extra "key_response", keeps it
 *   as the last result (a static field) and hands it to onComplete as a JSONObject: the ticket
 *   fields (ret, openid, access_token, expires_in ...) and, if the account has them, the profile
 *   fields (nickname, gender, province, city, figureurl_qq_1, figureurl_qq_2). A null intent or
 *   one without that extra gives onCancel; a string that is not JSON gives onError(-1).
 * - setOpenId and setAccessToken keep nothing; getQQToken gives the last result, which
 *   com.tencent.connect.UserInfo answers from.
 * - shareToQQ and shareToQzone answer onComplete with an empty JSONObject.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private static volatile JSONObject sLastResult;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        if (data == null || !data.hasExtra("key_response")) {
            listener.onCancel();
            return;
        }

        JSONObject result;
        try {
            result = new JSONObject(data.getStringExtra("key_response"));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, "bad result", e.getMessage()));
            return;
        }

        sLastResult = result;
        listener.onComplete(result);
    }

    public void setOpenId(String openId) {
    }

    public void setAccessToken(String accessToken, String expiresIn) {
    }

    public QQToken getQQToken() {
        return new QQToken(sLastResult);
    }

    /**
     * The real SDK hands both shares to the QQ app and answers when the user comes back; here the
     * answer comes at once, inside the call.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onComplete(new JSONObject());
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onComplete(new JSONObject());
    }
}
