/*
 * Defines the integer codes used in app messages, plus a small immutable message made of a type, a
 * sender and text content. The top-level MSG_TYPE values pick the kind of message, and each nested
 * class lists the codes carried as content for one kind. MyEngineEventHandler sends
 * APP_INTERNAL_MESSAGE codes as decimal strings under type MSG_TYPE_APP_INTERNAL_MESSAGE.
 */
package io.agora.vlive.model;

public class Message {
    public static final int MSG_TYPE_TEXT = 1;
    public static final int MSG_TYPE_PRESENT = 2;
    public static final int MSG_TYPE_REQUEST_BROADCAST = 3;
    public static final int MSG_TYPE_BROADCAST_CONTROL = 4;
    public static final int MSG_TYPE_BROADCASTER_LEFT = 5;
    public static final int MSG_TYPE_REQUEST_BROADCAST_AUDIO_ONLY = 6;
    public static final int MSG_TYPE_BROADCASTER_STATUS = 7;
    public static final int MSG_TYPE_BROADCAST_STATUS = 8;
    public static final int MSG_TYPE_KICKED_FROM_ROOM = 9;
    /**
     * Negative, so it cannot clash with the positive types 1 to 9 above.
     */
    public static final int MSG_TYPE_APP_INTERNAL_MESSAGE = -999;

    public static final class APP_BROADCASTER_STATUS_MESSAGE {
        public static final int MSG_CODE_BACKGROUND = 1;
        /**
         * Shifted to 2, so the background and foreground codes occupy distinct bits.
         */
        public static final int MSG_CODE_FOREGROUND = MSG_CODE_BACKGROUND << 1;
    }

    public static final class APP_BROADCAST_STATUS_MESSAGE {
        public static final int MSG_CODE_VIDEO_INTERACTION_STARTED = 1;
        public static final int MSG_CODE_VIDEO_INTERACTION_STOPPED = 2;
        public static final int MSG_CODE_AUDIO_INTERACTION_STARTED = 3;
        public static final int MSG_CODE_AUDIO_INTERACTION_STOPPED = 4;
    }

    public static final class APP_BROADCAST_CONTROL_MESSAGE {
        public static final int MSG_CODE_AUTHORIZE = 1;
        public static final int MSG_CODE_DENY = 2;
        public static final int MSG_CODE_STOP_INTERACTION = 3;
        public static final int MSG_CODE_AUTHORIZE_AUDIO_ONLY = 4;
        public static final int MSG_CODE_DENY_AUDIO_ONLY = 5;
        public static final int MSG_CODE_INVITE_INTERACTION = 6;
    }

    public static final class APP_PRESENT_MESSAGE {
        public static final int MSG_CODE_LIKE = 0;
        public static final int MSG_CODE_FLOWER = 1;
        public static final int MSG_CODE_CAKE = 2;
        public static final int MSG_CODE_BEAR = 3;
        public static final int MSG_CODE_RING = 4;
        public static final int MSG_CODE_SUPER_CAR = 5;
        public static final int MSG_CODE_YACHT = 6;
    }

    public static final class APP_INTERNAL_MESSAGE {
        /**
         * These codes start at 2 and travel as text; MSG_CODE_LEFT, for example, becomes the
         * content "3".
         */
        public static final int MSG_CODE_ONLINE = 2;
        public static final int MSG_CODE_LEFT = 3;
        public static final int MSG_CODE_LAST_MILE_TEST_COMPLETE = 4;
        public static final int MSG_CODE_SIGNALING_RECONNECTING = 5;
        public static final int MSG_CODE_SIGNALING_FAILED = 6;
        public static final int MSG_CODE_NETWORK_DISCONNECTED = 7;
        public static final int MSG_CODE_SIGNALING_SUCCESS = 8;
    }

    // signal message key specified
    public static final String SIGNAL_KEY_AUDIO_LIST = "audioList::";
    /**
     * Attribute name that MyEngineEventHandler checks before it passes the attribute value on as a
     * thumbnail download URL.
     */
    public static final String SIGNAL_KEY_THUMBNAIL = "profile";

    private User mSender;
    private String mContent;
    private int mType;


    public Message(final int type, final User sender, final String content) {
        mType = type;
        mSender = sender;
        mContent = content;
    }

    public Message(final User sender, final String content) {
        // Type 0 matches none of the MSG_TYPE constants above.
        this(0, sender, content);
    }

    public User getSender() {
        return mSender;
    }

    public String getContent() {
        return mContent;
    }

    public int getType() {
        return mType;
    }
}
