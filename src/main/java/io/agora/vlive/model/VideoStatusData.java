/*
 * Status record for a video user. It pairs the uid, volume and status held by BasicStatusData with
 * the SurfaceView that shows that user and optional video info. The account is always passed up as
 * null.
 */
package io.agora.vlive.model;

import android.view.SurfaceView;

import io.agora.common.VideoInfoData;

public class VideoStatusData extends BasicStatusData {
    public SurfaceView mView;

    /**
     * Stays null after the four-argument constructor until setVideoInfo sets it, so callers of
     * getVideoInfoData must handle null.
     */
    private VideoInfoData mVideoInfo;

    public VideoStatusData(int uid, SurfaceView view, int volume, int status, VideoInfoData info) {
        super(uid, null, volume, status);
        this.mView = view;
        this.mVideoInfo = info;
    }

    public VideoStatusData(int uid, SurfaceView view, int volume, int status) {
        this(uid, view, volume, status, null);
    }

    public void setVideoInfo(VideoInfoData info) {
        this.mVideoInfo = info;
    }

    public VideoInfoData getVideoInfoData() {
        return mVideoInfo;
    }

    @Override
    public String toString() {
        return "VideoStatusData{" +
                "basic=" + super.toString() +
                ", mView=" + mView +
                ", mVideoInfo=" + mVideoInfo +
                '}';
    }
}
