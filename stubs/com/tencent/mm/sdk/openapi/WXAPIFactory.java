/*
 * Stand-in for the WeChat sign-in and share SDK: makes the IWXAPI. Nothing here talks to a WeChat
 * app or server.
 * - registerApp returns true.
 * - sendReq sends nothing; it returns whether the WeChat app (package com.tencent.mm) is installed.
 * - handleIntent turns the WeChat app's reply intent into a SendAuth.Resp for handler.onResp and
 *   returns true: int extra "errCode" (-1 when absent, so a reply without it is no success),
 *   String extras "code" and "state".
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXAPI(context);
    }

    private static class WXAPI implements IWXAPI {
        private final Context mContext;

        WXAPI(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            try {
                mContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            // Every reply becomes a SendAuth.Resp here, a share reply too, while the real SDK
            // picks the response class by the reply's command type.
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra("errCode", -1);
            resp.code = intent.getStringExtra("code");
            resp.state = intent.getStringExtra("state");
            handler.onResp(resp);
            return true;
        }
    }
}
