package com.yy.mediaframework;

/**
 * Stand-in for the media framework's camera settings (not served).
 */
public class CameraPreviewConfig {
    public int mCaptureResolutionWidth;
    public int mCaptureResolutionHeight;
    public int mCameraPosition;
    public int mCaptureFrameRate;
    public int mCaptureOrientation;

    public CameraPreviewConfig(int cameraPosition) {
        mCameraPosition = cameraPosition;
    }

    @Override
    public String toString() {
        return mCaptureResolutionWidth + "x" + mCaptureResolutionHeight + "@" + mCaptureFrameRate
                + " camera:" + mCameraPosition + " orientation:" + mCaptureOrientation;
    }
}
