package com.pelmezo.livesdk;

/**
 * The publisher's own camera, which the video engine opens for preview. An app may hand in a
 * texture callback to draw its own texture in place of the camera's.
 */
public class ThunderDefaultCamera extends ThunderVideoCapture {
    public interface ICameraDataCallback {
        int onTextureCallback(int textureId, int width, int height);
    }

    private ThunderPreviewConfig mConfig = new ThunderPreviewConfig();
    private ICameraDataCallback mCameraDataCallback;

    @Override
    public Object getCaptureConfig() {
        return mConfig;
    }

    public void setCaptureConfig(ThunderPreviewConfig config) {
        mConfig = config;
    }

    public ICameraDataCallback getCameraDataCallback() {
        return mCameraDataCallback;
    }

    public void setCameraDataCallback(ICameraDataCallback callback) {
        mCameraDataCallback = callback;
    }
}
