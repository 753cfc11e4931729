/*
 * Receives WeChat SDK callbacks: onCreate passes the launching intent to the IWXAPI held by the
 * worker's third-party config, which calls back onReq or onResp on this activity. A successful
 * auth response hands its authorization code to the worker, and every response then closes the
 * activity.
 */
package io.agora.vlive.wxapi;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import io.agora.vlive.ui.BaseActivity;
import io.agora.vlive.ui.ThirdPartyConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private static final Logger log = LoggerFactory.getLogger(WXEntryActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the worker, its config or the API is null, the intent is not handled and no callback
        // arrives.
        if (worker() != null && worker().getThirdPartyConfig() != null) {
            IWXAPI api = worker().getThirdPartyConfig().mWXAPI;

            if (null != api) {
                api.handleIntent(getIntent(), this);
            }
        }
    }

    @Override
    protected void initUIandEvent() {

    }

    @Override
    protected void deInitUIandEvent() {

    }

    @Override
    public void onReq(BaseReq req) {
        log.debug("onReq " + req);
    }

    @Override
    public void onResp(BaseResp resp) {
        // Logs the raw response fields before any type check.
        log.info("onResp " + resp.getType() + " " + resp.transaction + " " +
                resp.openId + " " + resp.errCode + " " + resp.errStr);

        /* RESULT */
        if (1 == resp.getType()) { // auth response
            // The cast relies on type 1 being an auth response.
            SendAuth.Resp authResp = (SendAuth.Resp) resp;

            log.debug("SendAuth onResp " + authResp.code + " " + authResp.lang + " " + authResp.country + " " + authResp.state + " " + authResp.url );

            // Only a zero error code passes authResp.code on to fetchAuthToken. Any other outcome
            // just closes the activity.
            if (resp.errCode == 0) {
                worker().fetchAuthToken(ThirdPartyConfig.TYPE_WECHAT, authResp.code);
            }
        } else if (2 == resp.getType()) { // send message response
            int code = resp.errCode;
        }

        // Runs for every response type and outcome, so the activity closes after any callback.
        finish();
    }
}
