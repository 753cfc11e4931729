/*
 * Stand-in for the QQ sign-in and share SDK: the signed-in account, from Tencent.getQQToken. It
 * holds the app id, open id, access token and the last sign-in result (null before any).
 */
package com.tencent.connect.auth;

import org.json.JSONObject;

public class QQToken {
    public final String appId;
    public final String openId;
    public final String accessToken;
    public final JSONObject result;

    public QQToken(String appId, String openId, String accessToken, JSONObject result) {
        this.appId = appId;
        this.openId = openId;
        this.accessToken = accessToken;
        this.result = result;
    }
}
