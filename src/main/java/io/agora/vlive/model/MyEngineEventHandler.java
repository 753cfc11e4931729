/*
 * Passes engine and signaling callbacks on to every registered EventHandler. Two adapter objects,
 * mRtcEventHandler for the media engine and mSignalingEventHandler for signaling, turn library
 * callbacks into EventHandler calls. They turn state changes such as login, a user joining or
 * leaving, and last-mile results into app-internal messages with a null channel. Both adapters
 * read and write the shared EngineConfig, for instance storing the login uid and the network
 * quality there. They also ask the WorkerThread to fetch and download thumbnails. Listeners live
 * as keys of a concurrent map, so adding or removing one while a dispatch loop iterates does not
 * throw.
 */
package io.agora.vlive.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import io.agora.IAgoraAPI;
import io.agora.NativeAgoraAPI;
import io.agora.common.JsonUtil;
import io.agora.common.NetworkManager;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.vlive.data.InAppMsg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyEngineEventHandler {

    private final EngineConfig mConfig;

    // event handler list
    private final ConcurrentHashMap<EventHandler, Integer> mEventHandlerList = new ConcurrentHashMap<>();

    /**
     * The value 0 is only a placeholder, since just the keys are read; adding the same handler
     * twice leaves a single entry.
     */
    public void addEventHandler(EventHandler handler) {
        this.mEventHandlerList.put(handler, 0);
    }

    public void removeEventHandler(EventHandler handler) {
        this.mEventHandlerList.remove(handler);
    }

    /**
     * Used only for thumbnail work: fetching each channel member's thumbnail URL and downloading
     * it when the profile attribute arrives.
     */
    private final WorkerThread mWorker;

    private final Context mContext;

    public MyEngineEventHandler(Context ctx, WorkerThread worker, EngineConfig config) {
        mContext = ctx;
        mWorker = worker;
        mConfig = config;
    }

    /**
     * This method and the two below are entry points for other code to broadcast to all listeners;
     * they forward their arguments unchanged.
     */
    public void authSuccess(int code) {
        for (EventHandler handler : mEventHandlerList.keySet()) {
            handler.onAuthSuccess(code);
        }
    }

    public void onUserInfoUpdated(int type, Object... infos) {
        for (EventHandler handler : mEventHandlerList.keySet()) {
            handler.onUserInfoUpdated(type, infos);
        }
    }

    public void onAudienceInfoUpdated(String account, Object... infos) {
        for (EventHandler handler : mEventHandlerList.keySet()) {
            handler.onAudienceInfoUpdated(account, infos);
        }
    }

    /**
     * Signaling adapter; each callback logs the event and then turns it into EventHandler calls.
     */
    final IAgoraAPI.ICallBack mSignalingEventHandler = new NativeAgoraAPI.CallBack() {
        private final Logger log = LoggerFactory.getLogger(this.getClass());

        @Override
        public void onLoginSuccess(int uid, int fd) {
            // The uid is logged both signed and unsigned.
            log.debug("onLoginSuccess " + uid + " " + (uid & 0xFFFFFFFFL) + " " + fd);

            // The uid goes into the shared config first, so the success notice below and later
            // notices carry it.
            mConfig.mUid = uid;

            // Constructing UserInfoData loads the saved file, so setting mUid and saving replaces
            // only the uid and keeps the other stored fields.
            UserInfoData userInfo = new UserInfoData(mContext);
            userInfo.mUid = uid;
            userInfo.save();

            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onMsgReceived(null, Message.MSG_TYPE_APP_INTERNAL_MESSAGE, mConfig.mUid, mConfig.mAccount, String.valueOf(Message.APP_INTERNAL_MESSAGE.MSG_CODE_SIGNALING_SUCCESS));
            }

            // Tags crash reports with the uid as a string.
            CrashReport.setUserId(String.valueOf(uid));
        }

        @Override
        public void onLoginFailed(int ecode) {
            log.debug("onLoginFailed " + ecode);

            // A kicked or expired token maps to signaling failed. Any other code maps to reconnecting.
            notifySignalingDisconnected((ecode == IAgoraAPI.ECODE_LOGIN_E_TOKEN_KICKED || ecode == IAgoraAPI.ECODE_LOGIN_E_TOKENEXPIRED) ? Message.APP_INTERNAL_MESSAGE.MSG_CODE_SIGNALING_FAILED : Message.APP_INTERNAL_MESSAGE.MSG_CODE_SIGNALING_RECONNECTING);
        }

        // Replaces the chosen code with MSG_CODE_NETWORK_DISCONNECTED when neither Wi-Fi nor
        // mobile data is connected, so a kicked logout with no network reports 7 instead of 6.
        private void notifySignalingDisconnected(int code) {
            if (!NetworkManager.isWifiConnected(mContext) && !NetworkManager.isMobileDataConnected(mContext)) {
                code = Message.APP_INTERNAL_MESSAGE.MSG_CODE_NETWORK_DISCONNECTED;
            }

            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onMsgReceived(null, Message.MSG_TYPE_APP_INTERNAL_MESSAGE, mConfig.mUid, mConfig.mAccount, String.valueOf(code));
            }
        }

        @Override
        public void onLogout(int ecode) {
            log.debug("onLogout " + ecode);

            // Same mapping as onLoginFailed, with a kick or an expired token as the failure codes.
            notifySignalingDisconnected((ecode == IAgoraAPI.ECODE_LOGOUT_E_KICKED || ecode == IAgoraAPI.ECODE_LOGOUT_E_TOKENEXPIRED) ? Message.APP_INTERNAL_MESSAGE.MSG_CODE_SIGNALING_FAILED : Message.APP_INTERNAL_MESSAGE.MSG_CODE_SIGNALING_RECONNECTING);
        }

        @Override
        public void onLog(String txt) {
            log.debug("onLog " + txt);
        }

        // Joins and leaves of channel members become app-internal messages that carry that
        // member's uid and account, with content "2" for a join or "3" for a leave.
        @Override
        public void onChannelUserJoined(String account, int uid) {
            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onMsgReceived(null, Message.MSG_TYPE_APP_INTERNAL_MESSAGE, uid, account, String.valueOf(Message.APP_INTERNAL_MESSAGE.MSG_CODE_ONLINE));
            }
        }

        @Override
        public void onChannelUserLeaved(String account, int uid) {
            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onMsgReceived(null, Message.MSG_TYPE_APP_INTERNAL_MESSAGE, uid, account, String.valueOf(Message.APP_INTERNAL_MESSAGE.MSG_CODE_LEFT));
            }
        }

        @Override
        public void onChannelUserList(String[] accounts, int[] uids) {
            log.debug("onChannelUserList " + Arrays.toString(accounts) + " " + Arrays.toString(uids));

            // uids drives the loop, so accounts needs at least as many entries; a repeated uid
            // keeps the last account seen.
            HashMap<Integer, String> list = new HashMap<>();

            for (int i = 0; i < uids.length; ++i) {
                final int uid = uids[i];
                final String account = accounts[i];
                list.put(uid, account);

                // Requests each member's thumbnail URL; when a profile attribute result arrives,
                // onUserAttrResult starts the download.
                mWorker.fetchThumbnailUrlByAccount(account);
            }

            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onUserList(list);
            }
        }

        @Override
        public void onChannelAttrUpdated(String channelID, String name, String value, String type) {
            super.onChannelAttrUpdated(channelID, name, value, type);

            log.debug("onChannelAttrUpdated " + channelID + " " + name + " " + value + " " + type);

            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onChannelAttrUpdated(channelID, name, value, type);
            }
        }

        @Override
        public void onUserAttrResult(String account, String name, String value) {
            super.onUserAttrResult(account, name, value);

            log.debug("onUserAttrResult " + account + " " + name + " " + value);

            // Only the profile attribute is acted on; its value is passed as the download URL for
            // that account.
            if (TextUtils.equals(name, Message.SIGNAL_KEY_THUMBNAIL)) {
                mWorker.downloadThumbnailByUrl(account, value);
            }
        }

        @Override
        public void onUserAttrAllResult(String account, String names) {
            super.onUserAttrAllResult(account, names);

            log.debug("onUserAttrAllResult " + account + " " + names);
        }

        @Override
        public void onMessageInstantReceive(String account, int uid, String msg) {
            log.debug("onMessageInstantReceive " + account + " " + uid + " " + msg);

            // JSON that fails to parse is logged and dropped, so listeners never see it; otherwise
            // the parsed type t and content c are forwarded with the sender uid.
            InAppMsg appMsg;
            try {
                appMsg = JsonUtil.parse(msg, InAppMsg.class);
            } catch (Exception e) {
                log.warn(Log.getStackTraceString(e));
                return;
            }

            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onMsgReceived(uid, appMsg.t, account, appMsg.c);
            }
        }

        @Override
        public void onMessageChannelReceive(String channelID, String account, int uid, String msg) {
            log.debug("onMessageChannelReceive " + channelID + " " + account + " " + uid + " " + msg + " " +  mConfig.mAccount + " " + mConfig.mChannel);

            // Drops channel messages from this client's own account, compared by account name, so
            // the local user is not handed its own messages as incoming ones.
            if (TextUtils.equals(account, mConfig.mAccount)) {
                return;
            }

            InAppMsg appMsg;
            try {
                appMsg = JsonUtil.parse(msg, InAppMsg.class);
            } catch (Exception e) {
                log.warn(Log.getStackTraceString(e));
                return;
            }

            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onMsgReceived(channelID, appMsg.t, uid, account, appMsg.c);
            }
        }

    };

    /**
     * Media-engine adapter; only join, rejoin, first remote frame, user offline, last-mile quality
     * and volume reach listeners, and the other callbacks only log or do nothing.
     */
    final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        private final Logger log = LoggerFactory.getLogger(this.getClass());

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            log.debug("onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);

            doNotifyAppChannelJoin(channel, uid, elapsed);
        }

        private void doNotifyAppChannelJoin(String channel, int uid, int elapsed) {
            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            log.debug("onRejoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);

            // A rejoin reaches listeners exactly like a first join, so they cannot tell the two
            // apart.
            doNotifyAppChannelJoin(channel, uid, elapsed);
        }

        @Override
        public void onWarning(int warn) {
            log.warn("onWarning " + warn);
        }

        @Override
        public void onError(int err) {
            super.onError(err);

            log.error("onError " + err);
        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            log.debug("onFirstLocalVideoFrame  " + width + " " + height + " " + elapsed);
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {

        }

        @Override
        public void onUserOffline(int uid, int reason) {
            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {

        }

        @Override
        public void onLeaveChannel(RtcStats stats) {

        }

        @Override
        public void onRtcStats(RtcStats stats) {

        }

        @Override
        public void onLastmileQuality(int quality) {
            // Quality is stored in the shared config before listeners are told.
            mConfig.mNetworkQuality = quality;

            log.debug("onLastmileQuality " + quality);
            for (EventHandler handler : mEventHandlerList.keySet()) {
                // The quality travels in the account argument as a string; quality 1 is sent as
                // account "1" with content "4".
                handler.onMsgReceived(null, Message.MSG_TYPE_APP_INTERNAL_MESSAGE, mConfig.mUid, String.valueOf(quality), String.valueOf(Message.APP_INTERNAL_MESSAGE.MSG_CODE_LAST_MILE_TEST_COMPLETE));
            }
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            // totalVolume is dropped, so listeners receive only the per-speaker info.
            for (EventHandler handler : mEventHandlerList.keySet()) {
                handler.onAudioVolumeIndication(speakers);
            }
        }
    };
}
