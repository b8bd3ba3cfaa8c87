/*
 * Contract for a renderer that attaches remote streams to seat positions and controls scale,
 * mirroring, screenshots, last-frame behaviour and multi-view layout; ThunderExternalSurfaceView
 * implements it on a caller-supplied Surface.
 */
package com.pelmezo.livesdk.video;

import android.graphics.Bitmap;

import com.yy.mediaframework.Constant;
import com.yy.videoplayer.view.YMFLayoutParams;

public interface ThunderVideoPlayer {
    public void enterMultiVideoViewMode(YMFLayoutParams multiVideoViewParams,
            Constant.MultiLianmaiMode lianmaiMode);

    public void leaveMultiVideoViewMode();

    public void clearLastFrame();

    public void updateMultiViewLayout(YMFLayoutParams ymfLayoutParams);

    /**
     * In ThunderExternalSurfaceView, -1 signals rejected arguments or a missing surface.
     */
    int linkToStream(long streamId, int videoIndex);

    int unLinkFromStream(long streamId, int videoIndex);


    /**
     * 交换视图上的视频
     *
     * @param oldStreamId 老的视频流ID
     * @param newStreamId 新的视频流ID
     */
    int switchDualVideoView(long oldStreamId, long newStreamId, int seatId);


    public boolean setScaleMode(int seatId, int scaleMode);

    /**
     * 镜像
     */
    public void setMirrorMode(int seatId, final int mode);

    public Bitmap getVideoScreenshot(int seatId);


    public int setRemoteVideoStreamLastFrameMode(int mode);
}
