package com.pelmezo.livesdk.video;

/**
 * Keeps the size of the frames the camera captures, as the engine sets it up.
 */
public class VideoFrameYuvCapture {
    private static final VideoFrameYuvCapture sInstance = new VideoFrameYuvCapture();
    private int mWidth;
    private int mHeight;

    public static VideoFrameYuvCapture getInstance() {
        return sInstance;
    }

    public synchronized void updateVideoCaptureFrameInfo(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
