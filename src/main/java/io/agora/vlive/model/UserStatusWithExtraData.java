/*
 * Status record for a user that adds an optional thumbnail file path to the fields kept by
 * BasicStatusData. The shorter constructors delegate to the full one with volume and status both
 * zero.
 */
package io.agora.vlive.model;

public class UserStatusWithExtraData extends BasicStatusData {
    /**
     * Local file path. The adapters turn it into a file URI, and null or empty keeps the default
     * avatar.
     */
    public String mThumbnail;

    public UserStatusWithExtraData(int uid, String account) {
        this(uid, account, 0, 0, null);
    }

    public UserStatusWithExtraData(int uid, String account, String thumbnail) {
        this(uid, account, 0, 0, thumbnail);
    }

    public UserStatusWithExtraData(int uid, String account, int volume, int status, String thumbnail) {
        super(uid, account, volume, status);
        this.mThumbnail = thumbnail;
    }

    @Override
    public String toString() {
        return "UserStatusWithExtraData{" +
                super.toString() +
                ", mThumbnail='" + mThumbnail + '\'' +
                '}';
    }
}
