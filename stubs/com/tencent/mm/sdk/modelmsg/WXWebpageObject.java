/*
 * Stand-in for the WeChat sign-in and share SDK: a shared web page link.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
