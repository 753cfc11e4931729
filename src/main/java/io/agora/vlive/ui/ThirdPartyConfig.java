/*
 * Pairs the WeChat and QQ SDK handles in final fields; share code reads them through
 * worker().getThirdPartyConfig().
 */
package io.agora.vlive.ui;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

public class ThirdPartyConfig {
    public static final int TYPE_WECHAT = 1;
    public static final int TYPE_QQ = 2;

    public final IWXAPI mWXAPI;
    public final Tencent mQQAPI;

    public ThirdPartyConfig(IWXAPI wxapi, Tencent qqapi) {
        mWXAPI = wxapi;
        mQQAPI = qqapi;
    }
}
