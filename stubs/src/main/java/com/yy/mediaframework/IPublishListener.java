package com.yy.mediaframework;

import com.yy.mediaframework.base.VideoEncoderType;

/**
 * Stand-in for the media framework's publish listener (not served): it gets the encoded frames.
 */
public interface IPublishListener {
    void onEncodeFrameData(byte[] data, int len, long pts, long dts, int frameType, VideoEncoderType encoderType, int svcTid, int svcSid);
}
