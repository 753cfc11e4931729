/*
 * Stand-in for the RTC media engine SDK: the beauty-effect levels handed to
 * RtcEngine.setBeautyEffectOptions (io.agora.common.Constant.BEAUTY_OPTIONS).
 */
package io.agora.rtc.video;

public class BeautyOptions {
    public float lighteningLevel;
    public float smoothnessLevel;
    public float rednessLevel;

    public BeautyOptions() {
    }
}
