/*
 * Holds the app-wide media defaults: the beauty switch and beauty levels, the table of video
 * profiles chosen by list index, and the codec names. Other classes read these statics directly.
 * The beauty values are the only shared state that changes at run time.
 */
package io.agora.common;

import io.agora.rtc.video.BeautyOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * App-wide media settings. The beauty switch and options are mutable: the beauty popup changes
 * them and WorkerThread applies them to the engine.
 */
public class Constant {
    /**
     * Not final, so any class may switch beauty on or off at run time. Readers see the value
     * current at the moment they read it.
     */
    public static boolean BEAUTY_EFFECT_ENABLED = true;

    /**
     * The reference is final but the object's fields are not, so changes made to its levels are
     * seen by every holder of BEAUTY_OPTIONS.
     */
    public static final BeautyOptions BEAUTY_OPTIONS = new BeautyOptions();

    static {
        // Starting levels, set once when the class loads and before any code can read
        // BEAUTY_OPTIONS.
        BEAUTY_OPTIONS.lighteningLevel = 0.7f;
        BEAUTY_OPTIONS.smoothnessLevel = 0.5f;
        BEAUTY_OPTIONS.rednessLevel = 0.1f;
    }

    public static final String MEDIA_SDK_VERSION = "1.0.0";

    /**
     * Every profile below is built with this same array, so all of them offer 15, 24 and 30 fps.
     */
    private static final int[] FRAME_RATES = {15, 24, 30};

    /**
     * Video profiles by index; EngineConfig and BaseActivity.initVideoSettings use index 11
     * (640x360) as the default.
     */
    public static final List<VideoProfileSet> VIDEO_PROFILE_SET_LIST = Collections.unmodifiableList(Arrays.asList(
            new VideoProfileSet(160, 120, FRAME_RATES, 40, 130),
            new VideoProfileSet(120, 120, FRAME_RATES, 30, 100),
            new VideoProfileSet(320, 180, FRAME_RATES, 70, 280),
            new VideoProfileSet(180, 180, FRAME_RATES, 50, 200),
            new VideoProfileSet(240, 180, FRAME_RATES, 60, 240),
            new VideoProfileSet(320, 240, FRAME_RATES, 100, 400),
            new VideoProfileSet(240, 240, FRAME_RATES, 70, 280),
            new VideoProfileSet(424, 240, FRAME_RATES, 110, 440),
            new VideoProfileSet(360, 360, FRAME_RATES, 130, 520),
            new VideoProfileSet(480, 360, FRAME_RATES, 160, 640),
            new VideoProfileSet(480, 480, FRAME_RATES, 200, 800),
            new VideoProfileSet(640, 360, FRAME_RATES, 200, 1500),
            new VideoProfileSet(640, 480, FRAME_RATES, 250, 1500),
            new VideoProfileSet(848, 480, FRAME_RATES, 300, 1800),
            new VideoProfileSet(960, 540, FRAME_RATES, 400, 2000),
            new VideoProfileSet(1280, 720, FRAME_RATES, 560, 2400),
            new VideoProfileSet(1920, 1080, FRAME_RATES, 1000, 4000)
    ));

    /**
     * Codec names for the engine's "rtc.video.codec" parameter; the first is the default.
     */
    public static final String[] codecPS = {"H264", "VP8"};
}
