package com.yy.mediaframework.base;

/**
 * Stand-in for the media framework's encoder settings (not served): size, frame rate, bitrate in
 * bps, encoder kind and low delay.
 */
public class VideoEncoderConfig {
    public int mEncodeWidth;
    public int mEncodeHeight;
    public int mFrameRate;
    public int mBitRate;
    public VideoEncoderType mEncodeType = VideoEncoderType.DEFAULT;
    public boolean mLowDelay;

    @Override
    public String toString() {
        return mEncodeWidth + "x" + mEncodeHeight + "@" + mFrameRate + " " + mBitRate + " " + mEncodeType + " lowDelay:" + mLowDelay;
    }
}
