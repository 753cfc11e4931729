/*
 * Stand-in for the WeChat sign-in and share SDK: a request sent through IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Unlike the SDK's BaseReq, this stub has no getType or checkArgs.
 */
public abstract class BaseReq {
    public String transaction;
}
