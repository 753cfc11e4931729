/*
 * Holds mutable engine settings shared by reference: identity, channel, video size, frame rate,
 * bitrate, role, codec and measured network quality. The constructor fills in defaults, and reset
 * clears only the role and channel, leaving identity and video settings as they are.
 */
package io.agora.vlive.model;

import io.agora.common.Constant;
import io.agora.common.VideoProfileSet;

public class EngineConfig {
    // global config
    public int mUid;
    public String mAccount;

    public String mChannel;

    public int mWidth;
    public int mHeight;
    public int mMaxFps;
    public int mMaxBitrate;

    public int mClientRole;
    public String mCodec;
    public int mNetworkQuality;

    public String mThumbnail;
    public String mRemoteThumbnail;

    /**
     * Hardware encoding starts on, while hardware decoding starts off through the field default of
     * false.
     */
    public boolean useHardwareAccelerationEncoder = true;
    public boolean useHardwareAccelerationDecoder;

    public boolean mIsHighQualityAudio;

    public EngineConfig() {
        defaultConfig();
    }

    public void reset() {
        mClientRole = 0;
        mChannel = null;
    }

    private void defaultConfig() {
        // Width and height come from entry 11 of the shared profile list; frame rate and bitrate
        // are fixed here instead.
        VideoProfileSet set = Constant.VIDEO_PROFILE_SET_LIST.get(11);
        mWidth = set.resolutionW;
        mHeight = set.resolutionH;
        mMaxFps = 24;
        mMaxBitrate = 1500;

        mCodec = Constant.codecPS[0];
        mNetworkQuality = 0;
        // reset runs last, so a fresh config has role 0 and no channel.
        reset();
    }

}
