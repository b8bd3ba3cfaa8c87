package com.yy.mediaframework;

import com.yy.mediaframework.base.VideoEncoderConfig;

/**
 * Stand-in for the media framework's publish settings (not served): encoder settings that a
 * running publish takes in place.
 */
public class PublishVideoConfig extends VideoEncoderConfig {
    public void assign(VideoEncoderConfig config) {
        mEncodeWidth = config.mEncodeWidth;
        mEncodeHeight = config.mEncodeHeight;
        mFrameRate = config.mFrameRate;
        mBitRate = config.mBitRate;
        mEncodeType = config.mEncodeType;
        mLowDelay = config.mLowDelay;
    }
}
