/*
 * Holds one participant's status: a uid, a fixed account name, a bit-flag status word and a volume
 * level. The status and volume stay mutable for later updates.
 */
package io.agora.vlive.model;

public class BasicStatusData {
    public static final int DEFAULT_STATUS = 0;
    public static final int DEFAULT_VOLUME = 0;
    /**
     * Flags combine in mStatus; VIDEO_MUTED | AUDIO_MUTED gives 3, while DEFAULT_STATUS 0 means
     * neither is muted.
     */
    public static final int VIDEO_MUTED = 1;
    public static final int AUDIO_MUTED = 1 << 1;

    public int mUid;
    public final String mAccount;

    public int mStatus;
    public int mVolume;

    public BasicStatusData(final int uid, final String account, final int status,
            final int volume) {
        mUid = uid;
        mAccount = account;
        mStatus = status;
        mVolume = volume;
    }

    @Override
    public String toString() {
        // The uid is printed as unsigned, so a uid of -1 shows as 4294967295.
        return "BasicStatusData{" +
                "mUid=" + (mUid & 0xFFFFFFFFL) +
                ", mAccount=" + mAccount +
                ", mStatus=" + mStatus +
                ", mVolume=" + mVolume +
                '}';
    }
}
