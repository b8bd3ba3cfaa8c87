/*
 * Holds one adaptive-resolution step exactly as constructed; nothing here checks the values.
 */
package com.yy.mediaframework.inteligence.common;

import com.yy.mediaframework.base.VideoEncoderType;

/**
 * Stand-in for the media framework's adaptive-resolution step (not served): one size with its
 * bitrate (bps) and frame-rate bounds.
 */
public class ResolutionModifyConfig {
    public int width;
    public int height;
    public int minCodeRate;
    public int maxCodeRate;
    public int minFrameRate;
    public int maxFrameRate;
    public VideoEncoderType videoEncoderType;
    public String encoderParams;

    public ResolutionModifyConfig(int width, int height, int minCodeRate, int maxCodeRate, int minFrameRate,
            int maxFrameRate, VideoEncoderType videoEncoderType, String encoderParams) {
        this.width = width;
        this.height = height;
        this.minCodeRate = minCodeRate;
        this.maxCodeRate = maxCodeRate;
        this.minFrameRate = minFrameRate;
        this.maxFrameRate = maxFrameRate;
        this.videoEncoderType = videoEncoderType;
        this.encoderParams = encoderParams;
    }
}
