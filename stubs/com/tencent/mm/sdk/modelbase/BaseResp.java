/*
 * Stand-in for the WeChat sign-in and share SDK: a reply handed to IWXAPIEventHandler.onResp.
 * getType() is 1 for a sign-in reply.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Unlike the SDK, this stub has no checkArgs or bundle conversion, so fields are set directly.
 */
public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    public abstract int getType();
}
