package com.yy.videoplayer;

import com.yy.videoplayer.render.VideoRenderNotify;

import java.util.ArrayList;

/**
 * Stand-in for the video player library's video-info listener (not served): the notices the player
 * gives about the streams it renders.
 */
public interface VideoInfoListener {
    void onVideoRenderNotify(ArrayList<VideoRenderNotify> notifications);

    void onHardwareDecodeErrorNotify(long userGroupId, long streamId, int errorType);

    void onFirstFrameRenderNotify(long userGroupId, long streamId, long currentSystemMilliSecond,
            long firstFrameToRenderInMilliSec, int eatenFrames);

    void onUpdateVideoSizeChanged(long streamId, int width, int height);

    void onDecodedFrameData(long uid, int width, int height, byte[] data, int length, long renderTimeMs);
}
