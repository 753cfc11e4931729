/*
 * Turns a share request into one of four actions: a WeChat chat message, a WeChat Moments message,
 * a QQ share, or copying the link to the clipboard. The hosting activity is held through a
 * SoftReference, so every action first resolves it and does nothing if it has been cleared. The
 * WeChat and QQ paths also need the activity's worker(), whose third-party config supplies the SDK
 * handles; onCreate asks ConstantApp to prepare those SDKs and is meant to run before any share.
 * Both paths build their text from the app name and the msg_share_via string filled with
 * broadcaster and channel.
 */
package io.agora.vlive.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import io.agora.vlive.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareViaComponent {
    private static final Logger log = LoggerFactory.getLogger(ShareViaComponent.class);

    public static final int SHARE_VIA_WECHAT = 1;
    public static final int SHARE_VIA_QQ = 2;
    public static final int SHARE_VIA_MOMENTS = 3;
    public static final int SHARE_VIA_LINK = 4;

    /**
     * Soft rather than strong, so this component does not by itself keep the activity alive; every
     * use must tolerate get() returning null.
     */
    SoftReference<BaseActivity> mActivity;

    public ShareViaComponent(BaseActivity activity) {
        mActivity = new SoftReference<>(activity);
    }

    public void onCreate() {
        BaseActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        // A failed setup is only logged and does not stop later share calls.
        if (!ConstantApp.ensureThirdPartyComponentReady(activity,
                activity.worker())) {
            log.warn("failed to initialize 3rd-party SDK, such as QQ/WeChat");
        }
    }

    /**
     * target must be one of the SHARE_VIA_* constants; any other value is ignored. SHARE_VIA_QQ
     * passes false, so it takes the QQ friend branch of shareToQZone rather than the QZone one.
     */
    public void onShareClicked(int target, final String broadcaster,
                               final String channel, final String link) {
        switch (target) {
            case SHARE_VIA_WECHAT:
                shareToWeChat(false, broadcaster, channel, link);
                break;
            case SHARE_VIA_QQ:
                shareToQZone(false, broadcaster, channel, link);
                break;
            case SHARE_VIA_MOMENTS:
                shareToWeChat(true, broadcaster, channel, link);
                break;
            case SHARE_VIA_LINK:
                copyLink(link);
                break;
            default:
        }
    }

    private void copyLink(String link) {
        BaseActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled with ConstantApp.KEY_URL_DATA and replaces whatever the clipboard
        // held; the toast then confirms the copy.
        clipboard.setPrimaryClip(ClipData.newPlainText(ConstantApp.KEY_URL_DATA, link));
        activity.showLongToast(activity.getString(R.string.msg_data_copied_on_clipboard));
    }

    private void shareToWeChat(boolean moments, String broadcaster,
                               String channel, final String link) {
        BaseActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        // With no worker there is no SDK handle, so nothing is sent and no message is shown.
        if (activity.worker() != null) {
            final WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = link;

            final WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = activity.getString(R.string.app_name);
            msg.description = activity.getString(R.string.msg_share_via, broadcaster, channel);

            // The launcher icon becomes the message thumbnail; it is decoded fresh for each share
            // and recycled inside bmpToByteArray once encoded.
            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
            msg.thumbData = bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Gives each request its own transaction string: "webpage" followed by the current
            // millisecond count.
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            // true (SHARE_VIA_MOMENTS) posts to the timeline, false (SHARE_VIA_WECHAT) to a single
            // chat.
            req.scene = moments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            // Only a false return from sendReq is reported, and it always shows the
            // no-WeChat-installed toast.
            if (!activity.worker().getThirdPartyConfig().mWXAPI.sendReq(req)) {
                activity.showLongToast(activity.getString(R.string.msg_no_wechat_installed));
            }
        }
    }

    /**
     * Appends System.currentTimeMillis() to type; at 1500 ms "webpage" gives "webpage1500", and a
     * null type gives the bare "1500". Two calls in the same millisecond produce the same string.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Encodes the bitmap as PNG into memory and returns the bytes; with needRecycle true the
     * bitmap is recycled, so the caller must not use it afterwards.
     */
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Compression has to finish before the recycle below, because a recycled bitmap can no
        // longer be encoded or drawn.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        // The bytes are copied out before close; closing a ByteArrayOutputStream releases nothing,
        // so the catch only covers the declared exception.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void shareToQZone(boolean qzone, String broadcaster,
                              String channel, final String link) {
        final BaseActivity activity = mActivity.get();
        // As for WeChat, nothing is shared while worker() is null.
        if (activity == null || activity.worker() == null) {
            return;
        }

        // SDK callbacks only log, except that an error with code -6 is also shown to the user as a
        // toast of its code, detail and message. The listener holds the resolved activity strongly
        // for as long as the SDK keeps the listener.
        final IUiListener listener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                log.debug("shareToQZone onComplete " + response);
            }

            @Override
            public void onError(UiError e) {
                log.error("shareToQZone onError " + e.errorCode + " " + e.errorDetail + " " + e.errorMessage);
                if (e.errorCode == -6) {
                    activity.showLongToast(e.errorCode + " " + e.errorDetail + " " + e.errorMessage);
                }
            }

            @Override
            public void onCancel() {
                log.debug("shareToQZone onCancel");
            }
        };

        Bundle params = new Bundle();

        // Both branches send req_type 1 with the same title, summary and targetUrl; the QZone
        // branch passes imageUrl as a one-item list, while the QQ branch passes it as a single
        // string and adds appName.
        if (qzone) {
            ArrayList<String> imageUrls = new ArrayList<>();
            imageUrls.add("http://img1.sharecdn.example/res/share/app_logo.png");
            params.putInt("req_type", 1);
            params.putString("title", activity.getString(R.string.app_name));
            params.putString("summary", activity.getString(R.string.msg_share_via, broadcaster, channel));
            params.putString("targetUrl", link);
            params.putStringArrayList("imageUrl", imageUrls);

            activity.worker().getThirdPartyConfig().mQQAPI.shareToQzone(activity, params, listener);
        } else {
            params.putInt("req_type", 1);
            params.putString("title", activity.getString(R.string.app_name));
            params.putString("summary", activity.getString(R.string.msg_share_via, broadcaster, channel));
            params.putString("targetUrl", link);
            params.putString("imageUrl", "http://img1.sharecdn.example/res/share/app_logo.png");
            params.putString("appName", activity.getString(R.string.app_name));

            activity.worker().getThirdPartyConfig().mQQAPI.shareToQQ(activity, params, listener);
        }
    }

    public void onDestroy() {

    }
}
