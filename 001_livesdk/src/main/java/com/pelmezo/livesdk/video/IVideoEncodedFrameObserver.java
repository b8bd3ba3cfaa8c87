/*
 * Empty-bodied callback base; subclasses override onVideoEncodedFrame to receive encoded video
 * frames with their timestamps and codec configuration.
 */
package com.pelmezo.livesdk.video;

public class IVideoEncodedFrameObserver {
    protected void onVideoEncodedFrame(byte[] data, int len, byte[] decoderConfig, long pts,
                                       long dts, int frameType, int encodeType, boolean bHardware, byte[] extraData, int extraDataLen) {
    }
}
