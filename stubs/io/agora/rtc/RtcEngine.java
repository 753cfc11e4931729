/*
 * Stand-in for the RTC media engine SDK: the engine's calls that the app makes. RtcEngineEx holds
 * the implementation; the int results are statuses (0 = done) that callers ignore.
 */
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoCompositingLayout;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Unlike the real RtcEngine, this class has no static create; engines come from
 * RtcEngineEx.create.
 */
public abstract class RtcEngine {

    /**
     * A plain SurfaceView for local or remote video.
     */
    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public abstract int joinChannel(String token, String channel, String info, int uid);

    public abstract int leaveChannel();

    public abstract int setChannelProfile(int profile);

    public abstract int setClientRole(int role);

    public abstract int enableVideo();

    public abstract int setVideoEncoderConfiguration(VideoEncoderConfiguration config);

    public abstract int setAudioProfile(int profile, int scenario);

    public abstract int setParameters(String parameters);

    public abstract int enableAudioVolumeIndication(int interval, int smooth);

    public abstract int enableWebSdkInteroperability(boolean enabled);

    public abstract int enableDualStreamMode(boolean enabled);

    public abstract int setupLocalVideo(VideoCanvas local);

    public abstract int setupRemoteVideo(VideoCanvas remote);

    public abstract int startPreview();

    public abstract int stopPreview();

    public abstract int switchCamera();

    public abstract int muteLocalAudioStream(boolean muted);

    public abstract int muteLocalVideoStream(boolean muted);

    public abstract int setRemoteVideoStreamType(int uid, int streamType);

    public abstract int setRemoteUserPriority(int uid, int userPriority);

    public abstract int setVideoCompositingLayout(VideoCompositingLayout layout);

    public abstract int setBeautyEffectOptions(boolean enabled, BeautyOptions options);

    public abstract int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle);

    public abstract int stopAudioMixing();

    public abstract int enableLastmileTest();

    public abstract int disableLastmileTest();
}
