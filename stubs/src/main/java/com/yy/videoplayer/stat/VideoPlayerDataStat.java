package com.yy.videoplayer.stat;

import com.yy.videoplayer.VideoPlayer;

/**
 * Stand-in for the video player library's statistics (not served): a stream's frame rate and
 * resolution as one stat string.
 */
public class VideoPlayerDataStat {
    private static final VideoPlayerDataStat sInstance = new VideoPlayerDataStat();

    public static VideoPlayerDataStat getInstance() {
        return sInstance;
    }

    public String getAudienceVideoData(long streamId) {
        VideoPlayer player = VideoPlayer.getInstance();
        long resolution = player.getPlayerInfo(streamId, VideoPlayer.VideoPlayerInfoEnum.RESOLUTION);
        return "streamId=" + streamId
                + "&fps=" + player.getPlayerInfo(streamId, VideoPlayer.VideoPlayerInfoEnum.FRAME)
                + "&resolution=" + (resolution >> 16) + "x" + (resolution & 0xFFFF);
    }
}
