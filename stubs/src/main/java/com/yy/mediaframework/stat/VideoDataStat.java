package com.yy.mediaframework.stat;

import com.yy.mediaframework.VideoPublish;

/**
 * Stand-in for the media framework's publish statistics (not served): the running publish's frame
 * rate, bitrate and resolution as one stat string.
 */
public class VideoDataStat {
    private static final VideoDataStat sInstance = new VideoDataStat();

    public static VideoDataStat getInstance() {
        return sInstance;
    }

    public String getAnchorVideoData(long streamId) {
        VideoPublish publish = VideoPublish.getInstance();
        int resolution = publish.getVideoPublishInfo(VideoPublish.VideoPublishInfoEnum.RESOLUTION);
        return "streamId=" + streamId
                + "&fps=" + publish.getVideoPublishInfo(VideoPublish.VideoPublishInfoEnum.FRAME)
                + "&bitrate=" + publish.getVideoPublishInfo(VideoPublish.VideoPublishInfoEnum.BITRATE)
                + "&resolution=" + (resolution >> 16) + "x" + (resolution & 0xFFFF);
    }
}
