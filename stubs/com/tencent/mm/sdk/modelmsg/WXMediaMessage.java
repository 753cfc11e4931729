/*
 * Stand-in for the WeChat sign-in and share SDK: the shared message, here a web page.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    /**
     * The real field takes any media object.
     */
    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
