package io.agora.vlive.model;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.agora.AgoraAPIOnlySignal;
import io.agora.common.Constant;
import io.agora.common.CurrentVideoSettings;
import io.agora.common.JsonUtil;
import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.RtcEngineEx;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.agora.vlive.R;
import io.agora.vlive.data.InAppMsg;
import io.agora.vlive.http.HttpUtil;
import io.agora.vlive.ui.ConstantApp;
import io.agora.vlive.ui.ThirdPartyConfig;
import io.agora.vlive.util.AppUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This WorkerThread class is very keys and core part of the entire
 * application.
 * <p>
 * This class controls entire logic behind the RTC and Signaling SDK.
 * The thread will hold routine loop using MQ to process external
 * command in the normal thread.
 */
public class WorkerThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(WorkerThread.class);

    /**
     * Implementation of thread extension
     * <p>
     * The worker thread is now being implemented by self handled
     * message thread.
     */
    private static final int ACTION_WORKER_THREAD_QUIT = 0X1010; // quit this thread

    private static final int ACTION_WORKER_JOIN_CHANNEL = 0X2010;
    private static final int ACTION_WORKER_LEAVE_CHANNEL = 0X2011;
    private static final int ACTION_WORKER_CONFIG_ENGINE_INSIDE = 0X2013;
    private static final int ACTION_WORKER_PREVIEW = 0X2014;
    private static final int ACTION_WORKER_SEND_MESSAGE = 0X2015;
    private static final int ACTION_WORKER_SEND_INSTANT_MESSAGE = 0X2016;
    private static final int ACTION_WORKER_SIGNALING_RECONNECTING = 0X2017;
    private static final int ACTION_WORKER_FETCH_AUTH_TOKEN = 0X2018;
    private static final int ACTION_WORKER_UPDATE_THUMBNAIL_URL = 0X2019;

    /** App context */
    private final Context mContext;

    /** Event to communicate inside/outside of each others */
    private WorkerThreadHandler mWorkerHandler;

    /** Worker thread status notifier */
    private volatile boolean mReady;

    /** Handler of rtc sdk events */
    private final MyEngineEventHandler mEngineEventHandler;

    /** Instance of rtc engine */
    private RtcEngine mRtcEngine;

    /** Engine configurations */
    private EngineConfig mEngineConfig;

    /** Instance of signaling SDK.*/
    private AgoraAPIOnlySignal mSignalSDK;

    /** Timer to schedule signaling re-login */
    private Timer mReconnectingTimer;

    /** Sub thread for internal usage */
    private final ScheduledExecutorService mScheduledTaskPool;

    /** Third party instances handler*/
    private ThirdPartyConfig mThirdPartyConfig;

    /** Video settings for this room */
    public final CurrentVideoSettings mVideoSettings;

    /** HTTP client that falls back to other ALB hosts on failure */
    public final OkHttpClient mHttpClient;

    /**
     * Timer task that performs a signaling re-login, optionally
     * logging out first.
     */
    private class ReconnectingChecker extends TimerTask {
        /**
         * When true, the signaling SDK logs out before logging in again.
         */
        private final boolean mLogout;

        private ReconnectingChecker(boolean logout) {
            mLogout = logout;
        }

        @Override
        public void run() {
            ensureSignalingSDKReadyLock(mLogout);
        }
    }

    /**
     * Thread runs here!!!
     * <p>
     * Join it if you want to stop the thread
     */
    @Override
    public void run() {
        /*
         * the implementation of the worker thread uses
         * a self implemented static looper thread which
         * ensures thread safe
         */
        log.trace("start to run");

        // Looper.prepare() has to run before the handler is created, because a Handler binds to
        // the looper of the thread that builds it.
        Looper.prepare();

        mWorkerHandler = new WorkerThreadHandler(this);

        ensureRtcEngineReadyLock();
        ensureSignalingSDKReadyLock();

        // mReady becomes true only after both SDKs are set up, and waitForReady() spins on it.
        // Other threads must not call the posting methods before this, because mWorkerHandler is
        // null until run() creates it.
        mReady = true;

        Looper.loop();
    }

    /**
     * Method to join RTC channel
     * <p>
     * The parameter will cause method to run asynchronously
     *
     * @param channel   the channel name @string required
     * @param info	    optional info. Not being used for now
     * @param uid       local uid, Int
     */
    public final void joinChannel(String channel, String info, int uid) {
        // This is the dispatch pattern used by the public commands. A call from another thread is
        // packed into a Message, and WorkerThreadHandler calls the same method again on this
        // thread, where the check is false and the body runs.
        if (Thread.currentThread() != this) {
            log.warn("joinChannel() - worker thread asynchronously " + channel + " " + info + " " + uid);

            Message envelop = new Message();
            envelop.what = ACTION_WORKER_JOIN_CHANNEL;
            envelop.obj = new String[]{channel, info};
            envelop.arg1 = uid;
            mWorkerHandler.sendMessage(envelop);
            return;
        }

        ensureRtcEngineReadyLock().joinChannel(null, channel, "VLive", uid);
        // assume join will succeed
        mEngineConfig.mChannel = channel;
        /*
         * Signaling for join channel
         */
        mSignalSDK.channelJoin(channel);

        log.debug("joinChannel " + channel + " " + info + " " + uid + " " + mEngineConfig.mClientRole);

        // Beauty options apply only when mClientRole is already broadcaster, so configEngine must
        // run before joinChannel for them to take effect.
        enablePreProcessor();
    }

    /**
     * Method to enable audio/video pre processing plugin
     */
    public final void enablePreProcessor() {
        if (mEngineConfig.mClientRole == Constants.CLIENT_ROLE_BROADCASTER) {
            if (Constant.BEAUTY_EFFECT_ENABLED) {
                mRtcEngine.setBeautyEffectOptions(true, Constant.BEAUTY_OPTIONS);
            }
        }
    }

    /**
     * This runs on the caller's thread, not the worker thread. The static BEAUTY_OPTIONS it
     * updates are also used by later enablePreProcessor calls.
     */
    public final void setBeautyEffectParameters(
            float lightening,
            float smoothness,
            float redness) {
        int role = mEngineConfig.mClientRole;
        Constant.BEAUTY_OPTIONS.lighteningLevel = lightening;
        Constant.BEAUTY_OPTIONS.smoothnessLevel = smoothness;
        Constant.BEAUTY_OPTIONS.rednessLevel = redness;
        if (role == Constants.CLIENT_ROLE_BROADCASTER && Constant.BEAUTY_EFFECT_ENABLED) {
            mRtcEngine.setBeautyEffectOptions(true, Constant.BEAUTY_OPTIONS);
        }
    }

    /**
     * Method to disable audio/video pre processing plugin
     */
    public final void disablePreProcessor() {
        // Disable beauty effect
        mRtcEngine.setBeautyEffectOptions(false, Constant.BEAUTY_OPTIONS);
    }

    /**
     * Method to leave RTC channel
     * <p>
     * The parameter will cause method to run asynchronously
     *
     * @param channel   the channel name to leave @string required
     */
    public final void leaveChannel(String channel) {
        if (Thread.currentThread() != this) {
            log.warn("leaveChannel() - worker thread asynchronously " + channel);
            Message envelop = new Message();
            envelop.what = ACTION_WORKER_LEAVE_CHANNEL;
            envelop.obj = channel;
            mWorkerHandler.sendMessage(envelop);
            return;
        }
        /*
         * Signaling for leave channel
         */
        if (mSignalSDK != null) {
            mSignalSDK.channelLeave(channel);
        }
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }

        disablePreProcessor();

        // The role is read before reset() so it can still be logged.
        int role = mEngineConfig.mClientRole;
        mEngineConfig.reset();

        log.debug("leaveChannel " + channel + " " + role);
    }

    /**
     * Getter of current configuration
     * @return current EngineConfig object
     */
    public final EngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    /**
     * Set and get third party objects
     * @param config ThirdPartyConfig object
     */
    public void setThirdPartyConfig(ThirdPartyConfig config) { mThirdPartyConfig = config; }
    public ThirdPartyConfig getThirdPartyConfig() { return mThirdPartyConfig; }

    /**
     * Method to config the RTC engine
     * <p>
     * The parameter will cause method to run asynchronously
     *
     * @param role              broadcaster/audience a integer
     * @param width             video width
     * @param height            video height
     * @param fps               max frame rate
     * @param bitRate           bit rate
     * @param muted             indicate if stream is muted
     * @param enhancedAudio     if use HQ audio
     */
    public final void configEngine(
            int role,
            int width,
            int height,
            int fps,
            int bitRate,
            boolean muted,
            boolean enhancedAudio
    ) {
        if (Thread.currentThread() != this) {
            log.warn("configEngine() - worker thread asynchronously"
                    + " " + role + " " + width + " " + height + " " + fps + " " + bitRate);
            Message envelop = new Message();
            envelop.what = ACTION_WORKER_CONFIG_ENGINE_INSIDE;
            envelop.obj = new Object[]{role, width, height, fps, bitRate, muted, enhancedAudio };
            mWorkerHandler.sendMessage(envelop);
            return;
        }

        ensureRtcEngineReadyLock();

        mEngineConfig.mWidth = width;
        mEngineConfig.mHeight = height;
        mEngineConfig.mMaxFps = fps;
        mEngineConfig.mMaxBitrate = bitRate;
        mEngineConfig.mIsHighQualityAudio = enhancedAudio;

        if (enhancedAudio) {
            mRtcEngine.setAudioProfile(4,
                    3);
        } else {
            mRtcEngine.setAudioProfile(0x0, 0);
        }

        mEngineConfig.mClientRole = role;

        // Any fps other than 24 or 30 falls back to 15; for example, 20 gives FRAME_RATE_FPS_15.
        VideoEncoderConfiguration.FRAME_RATE parsedFps = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;

        switch (mEngineConfig.mMaxFps) {

            case 15:
                parsedFps = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
                break;
            case 24:
                parsedFps = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24;
                break;
            case 30:
                parsedFps = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;
                break;
            default:
                break;
        }

        // The 1080p parameter is set when either side is 1920. Nothing in this method turns it off
        // for a later, smaller config.
        if (mEngineConfig.mHeight == 1920 || mEngineConfig.mWidth == 1920) {
            mRtcEngine.setParameters("{\"che.video.mobile_1080p\":true}");
        }

        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                mEngineConfig.mHeight,
                mEngineConfig.mWidth,
                parsedFps,
                mEngineConfig.mMaxBitrate,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));

        // muted takes effect only for broadcasters, and is set before the role so an audio-only
        // broadcaster never publishes video; any other config unmutes an earlier muted stream.
        mRtcEngine.muteLocalVideoStream(role == Constants.CLIENT_ROLE_BROADCASTER && muted);

        mRtcEngine.setClientRole(role);
        mRtcEngine.setParameters(String.format(Locale.US, "{\"rtc.video.codec\":\"%s\"}", mEngineConfig.mCodec));

        log.debug("configEngine " + role + " " + mEngineConfig.mCodec + " "
                + mEngineConfig.useHardwareAccelerationDecoder + " "
                + mEngineConfig.useHardwareAccelerationEncoder + " "
                + mEngineConfig.mWidth + " "
                + mEngineConfig.mHeight
        );
    }

    /**
     * Method to start preview
     * <p>
     * The parameter will cause method to run asynchronously
     *
     * @param preview   if start video preview or not
     * @param surface   the surface to contain the preview
     * @param uid       uid for local video
     *
     * @NOTE
     * Make sure the role of the current engine was set at the state before
     * preview was called
     */
    public final void preview(boolean preview, SurfaceView surface, int uid) {
        if (Thread.currentThread() != this) {
            log.warn("preview() - worker thread asynchronously "
                    + preview + " " + surface + " " + (uid & 0xFFFFFFFFL));
            Message envelop = new Message();
            envelop.what = ACTION_WORKER_PREVIEW;
            envelop.obj = new Object[]{preview, surface, uid};
            mWorkerHandler.sendMessage(envelop);
            return;
        }

        ensureRtcEngineReadyLock();

        if (preview) {
            mRtcEngine.setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            mRtcEngine.startPreview();
        } else {
            mRtcEngine.stopPreview();
        }
    }

    /**
     * Perform signaling engine re-login
     */
    public final void reconnecting() {
        reconnecting(false);
    }

    /**
     * Perform signaling engine re-login
     * @param switchAccount if account change occur
     */
    public final void reconnecting(boolean switchAccount) {
        if (Thread.currentThread() != this) {
            log.warn("reconnecting() - worker thread asynchronously " + switchAccount);
            Message envelop = new Message();
            envelop.what = ACTION_WORKER_SIGNALING_RECONNECTING;
            envelop.arg1 = switchAccount ? 1 : 0;
            mWorkerHandler.sendMessage(envelop);
            return;
        }

        // This uses a base delay of 500 ms, so the re-login happens 500 to 999 ms later.
        startReconnectingTimer(500, switchAccount);
    }

    /**
     * Perform audience chat
     *
     * @param peerId peer machine id
     * @param uid    peers uid
     * @param type   message type
     * @param message message content (w details)
     */
    public final void sendMessage(String peerId, int uid, int type, String message) {
        if (Thread.currentThread() != this) {
            Message envelop = new Message();
            envelop.what = ACTION_WORKER_SEND_INSTANT_MESSAGE;
            envelop.obj = new Object[]{peerId, uid, type, message};
            mWorkerHandler.sendMessage(envelop);
            return;
        }

        InAppMsg msg = new InAppMsg();
        msg.t = type;
        msg.c = message;

        String jsonMsg = JsonUtil.stringify(msg);
        String ts = String.valueOf(System.currentTimeMillis());

        log.debug("sendMessage " + peerId + " " + (uid & 0xFFFFFFFFL) + " " + jsonMsg + " " + ts);
        ensureSignalingSDKReadyLock().messageInstantSend(peerId, uid, jsonMsg, ts);
    }


    /**
     * Perform sending message to the current channel
     *
     * @param type      message type
     * @param message   message content
     */
    public final void sendMessage(int type, String message) {
        if (Thread.currentThread() != this) {
            Message envelop = new Message();
            envelop.what = ACTION_WORKER_SEND_MESSAGE;
            envelop.arg1 = type;
            envelop.obj = message;
            mWorkerHandler.sendMessage(envelop);
            return;
        }

        InAppMsg msg = new InAppMsg();
        msg.t = type;
        msg.c = message;

        String jsonMsg = JsonUtil.stringify(msg);
        String ts = String.valueOf(System.currentTimeMillis());

        log.debug("sendMessage " + mEngineConfig.mChannel + " " + jsonMsg + " " + ts);
        ensureSignalingSDKReadyLock().messageChannelSend(mEngineConfig.mChannel, jsonMsg, ts);

        // update audio user list in channel attributes
        if (type == io.agora.vlive.model.Message.MSG_TYPE_BROADCAST_STATUS
                && Integer.valueOf(message) == io.agora.vlive.model.Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_AUDIO_INTERACTION_STARTED) {
            mSignalSDK.channelSetAttr(
                    mEngineConfig.mChannel,
                    io.agora.vlive.model.Message.SIGNAL_KEY_AUDIO_LIST + (mEngineConfig.mUid & 0xFFFFFFFFL),
                    mEngineConfig.mAccount);
        } else if (type == io.agora.vlive.model.Message.MSG_TYPE_BROADCAST_STATUS
                && Integer.valueOf(message) == io.agora.vlive.model.Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_AUDIO_INTERACTION_STOPPED) {
            mSignalSDK.channelDelAttr(
                    mEngineConfig.mChannel,
                    io.agora.vlive.model.Message.SIGNAL_KEY_AUDIO_LIST + (mEngineConfig.mUid & 0xFFFFFFFFL)
            );
        }
    }

    /**
     * Method to update thumbnail url information
     *
     * @param url       url of thumbnail
     */
    public final void updateThumbnailUrl(String url) {
        if (Thread.currentThread() != this) {
            Message envelop = new Message();
            envelop.what = ACTION_WORKER_UPDATE_THUMBNAIL_URL;
            envelop.obj = url;
            mWorkerHandler.sendMessage(envelop);
            return;
        }

        // An empty url sets no attribute but is still logged.
        if (!TextUtils.isEmpty(url)) {
            ensureSignalingSDKReadyLock().setAttr(io.agora.vlive.model.Message.SIGNAL_KEY_THUMBNAIL, url);
        }

        log.debug("updateThumbnailUrl profile " +  url);
    }
    

    /**
     * Method to get thumbnail url information
     *
     * @param account   user account
     */
    public final void fetchThumbnailUrlByAccount(String account) {
        log.debug("fetchThumbnailUrlByAccount " + account);
        // This is not posted to the worker thread, and it needs mSignalSDK to be set by run().
        mSignalSDK.getUserAttr(account, io.agora.vlive.model.Message.SIGNAL_KEY_THUMBNAIL);
    }

    /**
     * Method to download thumbnail data
     *
     * @param account   user account that requires download
     * @param url       remote url of the thumbnail
     */
    public final void downloadThumbnailByUrl(final String account, final String url) {
        log.debug("downloadThumbnailByUrl " + account + " " + url);

        // An empty url is reported at once, on the calling thread, with a null local path.
        if (TextUtils.isEmpty(url)) {
            mEngineEventHandler.onAudienceInfoUpdated(account, (Object) null);
            return;
        }

        // A delay of 0 runs the task as soon as one of the three pool threads is free. An
        // IOException is only logged, and onAudienceInfoUpdated is not called for it.
        mScheduledTaskPool.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    String localUrl = AppUtil.downloadFileAndSaveByUrl(mHttpClient, url,
                            "thumbnail_" + (account.hashCode() & 0xFFFFFFFFL));

                    mEngineEventHandler.onAudienceInfoUpdated(account, localUrl);
                } catch (IOException e) {
                    log.warn(Log.getStackTraceString(e));
                }
            }
        }, 0, TimeUnit.SECONDS);

    }

    /**
     * Method to get authentication token from third party accounts
     *
     * @param type  account type, Int
     * @param code  authentication code from third party
     */
    public final void fetchAuthToken(int type, Object code) {
        if (Thread.currentThread() != this) {
            Message envelop = new Message();
            envelop.what = ACTION_WORKER_FETCH_AUTH_TOKEN;
            envelop.arg1 = type;
            envelop.obj = new Object[]{code};
            mWorkerHandler.sendMessage(envelop);
            return;
        }

        if (type == ThirdPartyConfig.TYPE_WECHAT) {
            // For WeChat, code must be a String, or the cast throws.
            String authCode = (String) code;

            String appId = mContext.getString(R.string.wechat_app_id);

            Request request = new Request.Builder()
                    .url("https://api.weixin.qq.com/sns/oauth2/access_token"
                            + "?appid=" + appId
                            + "&secret=YOUR_WECHAT_APP_SECRET"
                            + "&code=" + authCode
                            + "&grant_type=authorization_code")
                    .build();

            mHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    log.warn("onFailure " + Log.getStackTraceString(e));
                    new UserInfoData(mContext).clear();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read fully into a string before the response is closed. A string
                    // that is not valid JSON clears the stored user info.
                    String responseStr = response.body().string();
                    response.close();

                    if (!JsonUtil.isValidJsonString(responseStr)) {
                        log.warn("onFailure " + responseStr);
                        new UserInfoData(mContext).clear();
                        return;
                    }

                    WXAuthTicket ticket = JsonUtil.parse(responseStr, WXAuthTicket.class);

                    // authSuccess is reported before the ticket is saved. The avatar fetch then
                    // continues on this OkHttp callback thread.
                    mEngineEventHandler.authSuccess(1);

                    UserInfoData userInfoData = new UserInfoData(mContext);
                    userInfoData.mUserTicket = ticket;
                    userInfoData.mLastAuthTs = System.currentTimeMillis();

                    userInfoData.save();
                    fetchUserAvatar(ThirdPartyConfig.TYPE_WECHAT, ticket.access_token, ticket.openid);
                }
            });
        } else if (type == ThirdPartyConfig.TYPE_QQ) {
            // For QQ, code's toString() must be the ticket JSON. A non-zero ret clears the
            // stored user info.
            QQAuthTicket ticket = JsonUtil.parse(code.toString(), QQAuthTicket.class);
            if (ticket.ret == 0) {
                Tencent api = mThirdPartyConfig.mQQAPI;
                api.setOpenId(ticket.openid);
                // The QQ SDK takes the expiry as a string, so expires_in is converted.
                api.setAccessToken(ticket.access_token, String.valueOf(ticket.expires_in));

                mEngineEventHandler.authSuccess(2);

                UserInfoData userInfoData = new UserInfoData(mContext);
                userInfoData.mUserTicket = ticket;
                userInfoData.mLastAuthTs = System.currentTimeMillis();

                userInfoData.save();
                fetchUserAvatar(ThirdPartyConfig.TYPE_QQ, null, null);
            } else {
                log.warn("fetchAuthToken " + ticket);
                new UserInfoData(mContext).clear();
            }

        }
    }

    /**
     * Method to get user avatar from third party accounts
     *
     * @param type          account type, Int
     * @param accessToken   user access token
     * @param openId        user openId
     */
    private void fetchUserAvatar(int type, String accessToken, String openId) {
        if (type == ThirdPartyConfig.TYPE_WECHAT) {
            Request avatarRequest = new Request.Builder()
                    .url("https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId)
                    .build();

            mHttpClient.newCall(avatarRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    log.warn("onFailure " + Log.getStackTraceString(e));
                    new UserInfoData(mContext).clear();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    response.close();

                    if (!JsonUtil.isValidJsonString(result)) {
                        log.warn("onFailure " + result);
                        new UserInfoData(mContext).clear();
                        return;
                    }

                    WXUserInfo info = JsonUtil.parse(result, WXUserInfo.class);

                    String localUrl = null;
                    if (!TextUtils.isEmpty(info.headimgurl)) {
                        // The file name comes from the account held before it is replaced below.
                        // mEngineConfig.mAccount must be non-null here.
                        localUrl = AppUtil.downloadFileAndSaveByUrl(mHttpClient, info.headimgurl,
                                "thumbnail_" + (mEngineConfig.mAccount.hashCode() & 0xFFFFFFFFL));
                    }

                    if (TextUtils.isEmpty(info.nickname)) {
                        // An empty nickname becomes "WX", and every space becomes '-', so "a b c"
                        // turns into "a-b-c". The result is the prefix of the new account
                        // "nickname::millis".
                        info.nickname = "WX";
                    } else if (info.nickname.contains(" ")){
                        info.nickname = info.nickname.replaceAll(" ", "-");
                    }

                    mEngineEventHandler.onUserInfoUpdated(
                            ThirdPartyConfig.TYPE_WECHAT,
                            localUrl,
                            info);

                    String newAccount = info.nickname + "::" + System.currentTimeMillis();

                    UserInfoData userInfoData = new UserInfoData(mContext);
                    userInfoData.mUserInfo = info;
                    userInfoData.mThumbnail = localUrl;
                    userInfoData.mRemoteThumbnail = info.headimgurl;
                    userInfoData.mAccount = newAccount;

                    userInfoData.save();

                    // mUid is reset to 0 and the new account is set before reconnecting(true), so
                    // the re-login after logout uses the new identity. This runs on the OkHttp
                    // callback thread, so reconnecting posts to the worker handler.
                    mEngineConfig.mUid = 0;
                    mEngineConfig.mAccount = newAccount;
                    mEngineConfig.mThumbnail = localUrl;
                    mEngineConfig.mRemoteThumbnail = info.headimgurl;

                    reconnecting(true);
                }
            });
        } else if (type == ThirdPartyConfig.TYPE_QQ) {
            Tencent api = mThirdPartyConfig.mQQAPI;
            UserInfo info = new UserInfo(mContext, api.getQQToken());
            info.getUserInfo(new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    log.debug("getUserInfo onComplete " + response);
                    final QQUserInfo qqUserInfo = JsonUtil.parse(response.toString(), QQUserInfo.class);
                    if (qqUserInfo.ret == 0) {
                        // The avatar download blocks, so it runs on a new thread instead of inside
                        // the listener callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String localUrl = null;

                                    if (!TextUtils.isEmpty(qqUserInfo.figureurl_qq_2)) {
                                        localUrl = AppUtil.downloadFileAndSaveByUrl(mHttpClient, qqUserInfo.figureurl_qq_2,
                                                "thumbnail_" + (mEngineConfig.mAccount.hashCode() & 0xFFFFFFFFL));
                                    }

                                    if (TextUtils.isEmpty(qqUserInfo.nickname)) {
                                        // This uses the same rules as the WX branch: an empty
                                        // nickname becomes "QQ", and spaces become '-'.
                                        qqUserInfo.nickname = "QQ";
                                    } else if (qqUserInfo.nickname.contains(" ")) {
                                        qqUserInfo.nickname = qqUserInfo.nickname.replaceAll(" ", "-");
                                    }

                                    mEngineEventHandler.onUserInfoUpdated(
                                            ThirdPartyConfig.TYPE_QQ,
                                            localUrl,
                                            qqUserInfo);

                                    String newAccount = qqUserInfo.nickname + "::" + System.currentTimeMillis();

                                    UserInfoData userInfoData = new UserInfoData(mContext);
                                    userInfoData.mUserInfo = qqUserInfo;
                                    userInfoData.mThumbnail = localUrl;
                                    userInfoData.mRemoteThumbnail = qqUserInfo.figureurl_qq_2;
                                    userInfoData.mAccount = newAccount;

                                    userInfoData.save();

                                    // Same ordering as the WX branch: the identity is replaced,
                                    // then a re-login with logout is queued.
                                    mEngineConfig.mUid = 0;
                                    mEngineConfig.mAccount = newAccount;
                                    mEngineConfig.mThumbnail = localUrl;
                                    mEngineConfig.mRemoteThumbnail = qqUserInfo.figureurl_qq_2;

                                    reconnecting(true);
                                } catch (IOException e) {
                                    log.warn(Log.getStackTraceString(e));
                                }
                            }
                        }).start();
                    } else {
                        new UserInfoData(mContext).clear();
                    }
                }

                @Override
                public void onError(UiError uiError) {
                    log.debug("getUserInfo uiError " + uiError);
                    new UserInfoData(mContext).clear();
                }

                @Override
                public void onCancel() {
                    log.debug("getUserInfo onCancel");
                }
            });
        }
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Make sure the rtc engine is ready
     * @return RtcEngine object
     */
    private RtcEngine ensureRtcEngineReadyLock() {
        // The engine is created once and set up in this block; later calls return the same
        // instance. A failure to create it is rethrown unchecked.
        if (mRtcEngine == null) {
            try {
                mRtcEngine = RtcEngineEx.create(mContext, mContext.getString(R.string.vendor_key), mEngineEventHandler.mRtcEventHandler);
            } catch (Exception e) {
                /*
                 * it is fatal error if we cannot init rtc engine
                 */
                log.error(Log.getStackTraceString(e));

                throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
            }

            mRtcEngine.enableVideo();

            // to make the log always open
            mRtcEngine.setParameters(String.format(Locale.US, "{\"rtc.log_file\":\"%s\"}",
                    Environment.getExternalStorageDirectory() + File.separator + mContext.getPackageName() + "/log/agora-rtc.log"));

            // Volume indication is reported every 200 ms.
            mRtcEngine.enableAudioVolumeIndication(200, 3);

            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);

            mRtcEngine.enableWebSdkInteroperability(true);

            CrashReport.putUserData(mContext, "RTC_SDK_VERSION", Constant.MEDIA_SDK_VERSION);
        }

        return mRtcEngine;
    }

    /**
     * Schedule a one-shot signaling re-login after a random delay
     * between period and twice the period.
     * @param period base delay in milliseconds
     * @param switchAccount if account change occur
     */
    private void startReconnectingTimer(int period, boolean switchAccount) {
        // The timer is created once and reused. Every call adds another one-shot task, and the
        // task runs ensureSignalingSDKReadyLock() on the timer thread, not on the worker thread.
        if (null == mReconnectingTimer) {
            mReconnectingTimer = new Timer("ReconnectingTimer");
        }
        mReconnectingTimer.schedule(
                new ReconnectingChecker(switchAccount),
                (long) ((1 + Math.random()) * period)
        );
    }

    /**
     * Make sure signaling SDK engine is ready
     * @return AgoraAPIOnlySignal object
     */
    private AgoraAPIOnlySignal ensureSignalingSDKReadyLock() {
        return ensureSignalingSDKReadyLock(false);
    }

    /**
     * Make sure signaling SDK engine is ready, the parameter provided to
     * indicate if log out is required. The worker thread and the re-login timer both call it, one
     * at a time.
     * @return AgoraAPIOnlySignal object
     */
    private synchronized AgoraAPIOnlySignal ensureSignalingSDKReadyLock(boolean logout) {
        String key = mContext.getString(R.string.vendor_key);

        if (mSignalSDK == null) {
            /*
             * init the signaling sdk singleton with vendor key
             */
             mSignalSDK =  AgoraAPIOnlySignal.getInstance(mContext, key);
        }

        // When logout is true, as for reconnecting(true), the old session is logged out first so
        // the next login can use a changed account.
        if (logout) mSignalSDK.logout();

        /*
         * Make sure the signaling engine pass through
         * signal events to handler correctly
         */
        mSignalSDK.callbackSet(mEngineEventHandler.mSignalingEventHandler);

        // The client id always contains the device's ANDROID_ID, so every install on a device
        // reports the same id.
        String clientId = "p1_" + getDeviceID(mContext) + "_aio.agora.vlive_v2.8.1";

        // When no account is stored, one is made as a random name from ConstantApp.NAMES plus "::"
        // and the current millis. It is saved so the next start reuses it.
        if (TextUtils.isEmpty(mEngineConfig.mAccount)) {
            int num = new Random().nextInt(ConstantApp.NAMES.size());
            String name = ConstantApp.NAMES.get(num);
            mEngineConfig.mAccount = name + "::" + System.currentTimeMillis();

            UserInfoData userInfoData = new UserInfoData(mContext);
            userInfoData.mAccount = mEngineConfig.mAccount;
            userInfoData.save();
        }

        // Every call logs in again with the current account and mUid. This includes each message
        // send through ensureSignalingSDKReadyLock().
        mSignalSDK.login(key, mEngineConfig.mAccount, null, mEngineConfig.mUid, clientId);

        log.debug("login " + mEngineConfig.mAccount  + " " + (mEngineConfig.mUid & 0xFFFFFFFFL) + " " + clientId);

        return mSignalSDK;
    }

    /**
     * Blocks until the thread is ready, this is used to prevent outside threads
     * from posting commands when we are in an intermediate state
     */
    public final void waitForReady() {
        // The wait polls every 20 ms. An interrupt is printed and the wait goes on.
        while (!mReady) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            log.debug("wait for " + WorkerThread.class.getSimpleName());
        }
    }

    /**
     * Get instance of the event handler
     * @return MyEngineEventHandler object
     */
    public MyEngineEventHandler eventHandler() {
        return mEngineEventHandler;
    }

    /**
     * Get instance of the rtc engine
     * @return RtcEngine object
     */
    public RtcEngine getRtcEngine() {
        return mRtcEngine;
    }

    /**
     * Method to exit the thread
     */
    public final void exit() {
        if (Thread.currentThread() != this) {
            log.warn("exit() - exit app thread asynchronously");
            mWorkerHandler.sendEmptyMessage(ACTION_WORKER_THREAD_QUIT);
            return;
        }

        // mReady is cleared before the looper quits, so waitForReady() callers block again.
        mReady = false;

        log.debug("exit() > start");

        // exit thread looper
        Looper.myLooper().quit();

        // After release, messages still in the queue are logged and dropped by handleMessage.
        mWorkerHandler.release();

        mScheduledTaskPool.shutdown();
        if (mReconnectingTimer != null) {
            mReconnectingTimer.cancel();
        }

        log.debug("exit() > end");
    }

    /**
     * Constructor
     * @param ctx context object passed from the activity
     */
    public WorkerThread(Context ctx) {
        // The constructor runs on the creating thread. The RTC and signaling SDKs are created
        // later, in run().
        mContext = ctx;

        setName("WorkerThread-" + getId());

        mEngineConfig = new EngineConfig();

        UserInfoData userInfoData = new UserInfoData(mContext);
        if (userInfoData.mUserTicket != null) {
            long ts = System.currentTimeMillis() - userInfoData.mLastAuthTs;
            long expire = userInfoData.mUserTicket.expires();

            // Elapsed milliseconds are turned into seconds and compared with expires() minus 24.
            // For example, with expires() of 7200 the ticket is cleared once 7176 seconds have
            // passed since mLastAuthTs.
            if ((ts / 1000 >= expire - 24)) {
                // auth token is about to expire, remove it
                log.warn("clea token expired");
                userInfoData.clear();
            }
        }

        mEngineConfig.mUid = userInfoData.mUid;
        mEngineConfig.mAccount = userInfoData.mAccount;
        mEngineConfig.mThumbnail = userInfoData.mThumbnail;
        mEngineConfig.mRemoteThumbnail = userInfoData.mRemoteThumbnail;

        /*
         * Event handler for outside usage
         */
        mEngineEventHandler = new MyEngineEventHandler(mContext, this, mEngineConfig);

        /*
          New design for video settings
         */
        mVideoSettings = new CurrentVideoSettings();

        mHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();

                        Request request;

                        Response response = null;

                        long start = SystemClock.elapsedRealtime();

                        try {
                            response = chain.proceed(original);
                        } catch (Exception e) {
                            /*
                             * log and fall through to retry with other ALB hosts
                             */
                            log.warn(Log.getStackTraceString(e));
                        }

                        int diff = (int) (SystemClock.elapsedRealtime() - start);

                        log.debug(original + " " + response + " " + diff);

                        // Only a thrown request (no response) refreshes the resolved ALB
                        // addresses. An unsuccessful HTTP status goes straight to the ranking and
                        // the retry loop.
                        if (response == null) {
                            /*
                             * refresh the ALB service addresses after a failed request
                             */
                            HttpUtil.parseIpFromHost(true);
                        }

                        // When there is no response, the host is ranked as if it had returned 404.
                        // diff is the elapsed time of the first attempt in milliseconds.
                        HttpUtil.sortALBPreferredIpList(original.url().host(), diff,
                                response == null ? 404 : response.code());

                        int iteration = 0;
                        // Retries go to the hosts at indices 1 to size-1 of
                        // ALB_SERVICE_URLS_WITH_PRIORITY, so N hosts allow at most N-1 retries and
                        // a list of one or none allows no retry. An exception thrown by a retry is
                        // not caught here; it leaves intercept().
                        while (response == null || !response.isSuccessful()) {
                            iteration++;
                            if (iteration >= HttpUtil.ALB_SERVICE_URLS_WITH_PRIORITY.size()) {
                                break;
                            }

                            String host = HttpUtil.getALBServiceUrl(iteration);

                            // HttpUrl.Builder.host() takes a bare host name, so the scheme prefix
                            // is stripped first. The path, query and scheme of the original
                            // request are kept.
                            HttpUrl newUrl = original.url().newBuilder()
                                    .host(host.replace(HttpUtil.PROTOCOL_HTTP, "")).build();

                            request = original.newBuilder()
                                    .url(newUrl).build();

                            log.warn("request failed " + iteration + ", change to " + request);

                            if (response != null) {
                                response.close();
                            }
                            response = chain.proceed(request);
                        }

                        return response;
                    }
                })
                .build();

        // This runs alongside the worker thread, so the host list may not yet be refreshed when
        // the first requests are made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppUtil.copyRawFilesToSDCardAndUnzip(mContext);

                HttpUtil.parseIpFromHost(true);
            }
        }).start();

        // The pool is used by downloadThumbnailByUrl for thumbnail downloads.
        mScheduledTaskPool = Executors.newScheduledThreadPool(3);
    }

    /**
     * Static handler that dispatches queued commands
     * to the worker thread
     */
    private static final class WorkerThreadHandler extends Handler {

        /**
         * The handler holds the worker through a field that release() clears, and handleMessage
         * checks it for null before each dispatch.
         */
        private WorkerThread mWorkerThread;

        WorkerThreadHandler(WorkerThread thread) {
            mWorkerThread = thread;
        }

        public void release() {
            mWorkerThread = null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mWorkerThread == null) {
                log.warn("handler is already released! " + msg.what);
                return;
            }

            switch (msg.what) {

                case ACTION_WORKER_THREAD_QUIT:
                    mWorkerThread.exit();
                    break;

                case ACTION_WORKER_JOIN_CHANNEL: {
                    String[] data = (String[]) msg.obj;
                    // The call is made on the worker thread, so joinChannel runs its body directly
                    // instead of posting again. data[1] is the info string packed by joinChannel().
                    mWorkerThread.joinChannel(data[0], data[1], msg.arg1);
                    break;
                }

                case ACTION_WORKER_LEAVE_CHANNEL: {
                    String channel = (String) msg.obj;
                    mWorkerThread.leaveChannel(channel);
                    break;
                }

                case ACTION_WORKER_CONFIG_ENGINE_INSIDE: {
                    final Object[] args = (Object[]) msg.obj;

                    mWorkerThread.configEngine(
                            (Integer) args[0],
                            (Integer) args[1],
                            (Integer) args[2],
                            (Integer) args[3],
                            (Integer) args[4],
                            (Boolean) args[5],
                            (Boolean) args[6]
                    );
                    break;
                }

                case ACTION_WORKER_PREVIEW: {
                    final Object[] args = (Object[]) msg.obj;

                    mWorkerThread.preview(
                            (Boolean) args[0],
                            (SurfaceView) args[1],
                            (Integer) args[2]
                    );
                    break;
                }

                case ACTION_WORKER_SEND_MESSAGE:
                    mWorkerThread.sendMessage(msg.arg1, (String) msg.obj);
                    break;

                case ACTION_WORKER_SEND_INSTANT_MESSAGE: {
                    final Object[] args = (Object[]) msg.obj;

                    mWorkerThread.sendMessage(
                            (String) args[0],
                            (Integer) args[1],
                            (Integer) args[2],
                            (String) args[3]
                    );
                    break;
                }

                case ACTION_WORKER_SIGNALING_RECONNECTING:
                    // arg1 is 1 only when reconnecting() was called with switchAccount true.
                    mWorkerThread.reconnecting(msg.arg1 == 1);
                    break;

                case ACTION_WORKER_FETCH_AUTH_TOKEN: {
                    final Object[] args = (Object[]) msg.obj;

                    mWorkerThread.fetchAuthToken(msg.arg1, args[0]);
                    break;
                }

                case ACTION_WORKER_UPDATE_THUMBNAIL_URL:
                    mWorkerThread.updateThumbnailUrl((String) msg.obj);
                    break;

                default:
                    break;
            }
        }
    }
}
