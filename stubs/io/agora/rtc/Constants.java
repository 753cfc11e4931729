/*
 * Stand-in for the RTC media engine SDK: the constants the app uses. The client roles are 1
 * (broadcaster) and 2 (audience); the other values only need to differ.
 */
package io.agora.rtc;

public class Constants {
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    public static final int VIDEO_STREAM_HIGH = 0;
    public static final int VIDEO_STREAM_LOW = 1;

    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
}
