/*
 * Stand-in for the QQ sign-in and share SDK: the signed-in account, from Tencent.getQQToken. It
 * holds the last sign-in result (null before any).
 */
package com.tencent.connect.auth;

import org.json.JSONObject;

public class QQToken {
    /**
     * The real QQToken holds the openid and access token separately rather than a public result
     * object.
     */
    public final JSONObject result;

    public QQToken(JSONObject result) {
        this.result = result;
    }
}
