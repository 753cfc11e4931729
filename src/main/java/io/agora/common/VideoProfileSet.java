/*
 * A plain holder for one video profile: a width and height, the frame rates it allows, and a
 * bit-rate range, with the array kept as given rather than copied.
 */
package io.agora.common;

public class VideoProfileSet {
    public int resolutionW;
    public int resolutionH;
    public int[] frameRateSet;
    public int minBitRate;
    public int maxBitRate;

    public VideoProfileSet(int resW, int resH, int[] frSet, int minBR, int maxBR) {
        resolutionW = resW;
        resolutionH = resH;
        frameRateSet = frSet;
        minBitRate = minBR;
        maxBitRate = maxBR;
    }
}
