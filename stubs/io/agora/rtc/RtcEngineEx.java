/*
 * Stand-in for the RTC media engine SDK and its server: the engine itself. Engines made in one
 * process share channels, so a second party can run beside the app:
 * - joinChannel reports onJoinChannelSuccess(channel, uid, 0) to the joiner; uid 0 gets a new
 *   non-zero uid that no engine in the channel has.
 * - An engine that is in a channel with role CLIENT_ROLE_BROADCASTER (setClientRole; the default
 *   role is audience), video enabled (enableVideo) and local video not muted is a broadcaster. It
 *   is reported to every other engine in the channel, those already there and those joining later,
 *   through onUserJoined(uid, 0) and onFirstRemoteVideoDecoded(uid, width, height, 0), where width
 *   and height are the two dimension fields of its last VideoEncoderConfiguration as given (0, 0
 *   before one is set). It is reported when the last of those conditions becomes true: the join,
 *   the role switch, enableVideo or muteLocalVideoStream(false). Muting a reported broadcaster
 *   reports nothing.
 * - leaveChannel reports onUserOffline(uid, 0) and a switch to audience onUserOffline(uid, 1) to
 *   the others that were told of the broadcaster; leaveChannel then reports onLeaveChannel to the
 *   leaver. leaveChannel outside a channel does nothing.
 * The other calls keep their state (audio mute, mixing file, layout, stream types) or do nothing,
 * and report nothing. Callbacks run synchronously on the calling thread, under the lock of the
 * channel registry.
 */
package io.agora.rtc;

import android.content.Context;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoCompositingLayout;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngineEx extends RtcEngine {

    /**
     * The server's channels: channel name to the engines in it. Its lock guards every engine's
     * channel state.
     */
    private static final Map<String, List<RtcEngineEx>> sChannels = new HashMap<>();

    private static int sLastUid;

    private final IRtcEngineEventHandler mHandler;

    private String mChannel;
    private int mUid;
    private int mRole = Constants.CLIENT_ROLE_AUDIENCE;
    private boolean mVideoEnabled;
    private boolean mVideoMuted;
    private int mVideoWidth;
    private int mVideoHeight;
    // the others in the channel have been told of this broadcaster
    private boolean mReported;

    private boolean mAudioMuted;
    private String mMixingFile;
    private VideoCompositingLayout mLayout;

    private RtcEngineEx(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngineEx(handler);
    }

    @Override
    public int joinChannel(String token, String channel, String info, int uid) {
        synchronized (sChannels) {
            List<RtcEngineEx> engines = sChannels.get(channel);
            if (engines == null) {
                engines = new ArrayList<>();
                sChannels.put(channel, engines);
            }

            while (uid == 0) {
                uid = ++sLastUid;
                for (RtcEngineEx engine : engines) {
                    if (engine.mUid == uid) {
                        uid = 0;
                    }
                }
            }

            List<RtcEngineEx> others = new ArrayList<>(engines);
            engines.add(this);
            mChannel = channel;
            mUid = uid;

            // The handler hears of the join inside this call, before joinChannel returns, while
            // the real engine reports it later from its own thread.
            mHandler.onJoinChannelSuccess(channel, uid, 0);

            for (RtcEngineEx other : others) {
                if (other.mReported) {
                    other.reportTo(this);
                }
            }

            updateBroadcasting();
        }
        return 0;
    }

    @Override
    public int leaveChannel() {
        synchronized (sChannels) {
            if (mChannel == null) {
                return 0;
            }

            List<RtcEngineEx> others = others();
            List<RtcEngineEx> engines = sChannels.get(mChannel);
            engines.remove(this);
            if (engines.isEmpty()) {
                sChannels.remove(mChannel);
            }
            mChannel = null;

            if (mReported) {
                mReported = false;
                for (RtcEngineEx other : others) {
                    other.mHandler.onUserOffline(mUid, 0);
                }
            }

            mHandler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        }
        return 0;
    }

    @Override
    public int setClientRole(int role) {
        synchronized (sChannels) {
            mRole = role;
            updateBroadcasting();
        }
        return 0;
    }

    @Override
    public int enableVideo() {
        synchronized (sChannels) {
            mVideoEnabled = true;
            updateBroadcasting();
        }
        return 0;
    }

    @Override
    public int muteLocalVideoStream(boolean muted) {
        synchronized (sChannels) {
            mVideoMuted = muted;
            // Muting tells the others nothing here, while the real engine's remote users get
            // onUserMuteVideo.
            updateBroadcasting();
        }
        return 0;
    }

    @Override
    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        synchronized (sChannels) {
            mVideoWidth = config.width;
            mVideoHeight = config.height;
        }
        return 0;
    }

    /**
     * Tells the others in the channel when this engine becomes a broadcaster or turns audience.
     * Runs under the registry lock.
     */
    private void updateBroadcasting() {
        if (mChannel == null) {
            return;
        }

        if (!mReported && mRole == Constants.CLIENT_ROLE_BROADCASTER && mVideoEnabled && !mVideoMuted) {
            mReported = true;
            for (RtcEngineEx other : others()) {
                reportTo(other);
            }
        } else if (mReported && mRole != Constants.CLIENT_ROLE_BROADCASTER) {
            mReported = false;
            for (RtcEngineEx other : others()) {
                other.mHandler.onUserOffline(mUid, 1);
            }
        }
    }

    private void reportTo(RtcEngineEx other) {
        other.mHandler.onUserJoined(mUid, 0);
        // The real engine takes these dimensions from the first decoded frame, not from the
        // sender's encoder configuration.
        other.mHandler.onFirstRemoteVideoDecoded(mUid, mVideoWidth, mVideoHeight, 0);
    }

    private List<RtcEngineEx> others() {
        List<RtcEngineEx> others = new ArrayList<>(sChannels.get(mChannel));
        others.remove(this);
        return others;
    }

    @Override
    public int muteLocalAudioStream(boolean muted) {
        mAudioMuted = muted;
        return 0;
    }

    @Override
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        mMixingFile = filePath;
        return 0;
    }

    @Override
    public int stopAudioMixing() {
        mMixingFile = null;
        return 0;
    }

    @Override
    public int setVideoCompositingLayout(VideoCompositingLayout layout) {
        mLayout = layout;
        return 0;
    }

    @Override
    public int setRemoteVideoStreamType(int uid, int streamType) {
        return 0;
    }

    @Override
    public int setChannelProfile(int profile) {
        return 0;
    }

    @Override
    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    @Override
    public int setParameters(String parameters) {
        return 0;
    }

    @Override
    public int enableAudioVolumeIndication(int interval, int smooth) {
        return 0;
    }

    @Override
    public int enableWebSdkInteroperability(boolean enabled) {
        return 0;
    }

    @Override
    public int enableDualStreamMode(boolean enabled) {
        return 0;
    }

    @Override
    public int setupLocalVideo(VideoCanvas local) {
        // Nothing is drawn into the canvas's view here, while the real engine renders the local
        // camera into it.
        return 0;
    }

    @Override
    public int setupRemoteVideo(VideoCanvas remote) {
        // Nothing is drawn here, while the real engine renders the remote user's video into the
        // canvas's view.
        return 0;
    }

    @Override
    public int startPreview() {
        // No camera is opened here, while the real engine starts the local camera preview.
        return 0;
    }

    @Override
    public int stopPreview() {
        return 0;
    }

    @Override
    public int switchCamera() {
        return 0;
    }

    @Override
    public int setRemoteUserPriority(int uid, int userPriority) {
        return 0;
    }

    @Override
    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        return 0;
    }

    @Override
    public int enableLastmileTest() {
        return 0;
    }

    @Override
    public int disableLastmileTest() {
        return 0;
    }
}
