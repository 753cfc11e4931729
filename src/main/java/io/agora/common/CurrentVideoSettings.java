/*
 * Carries the video profile, frame rate, bit rate and audio quality for the room now being set up,
 * as plain public fields.
 */
package io.agora.common;

/**
 * Video settings for the current room. BaseActivity.initVideoSettings fills them before the
 * engine is configured.
 */
public class CurrentVideoSettings {
    public VideoProfileSet mProfile;
    public int mFrameRate;
    public int mBitRate;
    public boolean mIsHighQualityAudio;
}
