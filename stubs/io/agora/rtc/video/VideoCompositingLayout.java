/*
 * Stand-in for the RTC media engine SDK: the layout of the composited stream pushed out by the
 * channel's owner. Region positions and sizes are fractions of the canvas.
 */
package io.agora.rtc.video;

public class VideoCompositingLayout {

    public static class Region {
        public int uid;
        public double x;
        public double y;
        public double width;
        public double height;
        public int zOrder;
        public int renderMode;
    }

    public int canvasWidth;
    public int canvasHeight;
    public String backgroundColor;
    public Region[] regions;
}
