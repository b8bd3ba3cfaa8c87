package com.pelmezo.livesdk;

/**
 * The publisher side of the engine, which ThunderAPI creates and hands out. It holds the default
 * camera, one per publisher.
 */
public class ThunderPublisher {
    /**
     * What a capture hands its frames to once publishing starts: raw frames or encoded ones.
     */
    public interface IVideoPublisher {
        void pushVideoData(byte[] data, int format, int width, int height, int rotation, long timestamp);

        void pushVideoData(byte[] encodedData, ThunderConstant.ThunderVideoEncodeType type, long dts, long pts);
    }

    private final ThunderDefaultCamera mDefaultCamera = new ThunderDefaultCamera();

    public ThunderDefaultCamera getDefaluteCamera() {
        return mDefaultCamera;
    }
}
