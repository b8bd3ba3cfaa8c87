/*
 * Records every setting it is handed in public fields of one shared instance and answers queries
 * from them, with no camera, encoder or network work behind any call. Preview, screen-session and
 * origin-capture starts each overwrite the single listener field, so the last one started holds
 * it. Starting or updating a publish stores its kind and config, copies the config's low-delay
 * flag and clears the suggested bitrate; both update methods mark the publish as "live". Stopping
 * clears only the kind, which is enough for getVideoPublishInfo to answer 0; otherwise a 1280x720
 * publish reads back as 1280 << 16 | 720 = 83886800.
 */
package com.yy.mediaframework;

import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.view.SurfaceView;

import com.yy.mediaframework.base.VideoEncoderConfig;
import com.yy.mediaframework.gpuimage.custom.OrangeFilterWrapper;
import com.yy.mediaframework.inteligence.common.ResolutionModifyConfig;

import java.util.List;

/**
 * Stand-in for the media framework's publisher (not served): camera, encoder and publisher in one.
 * No camera opens and nothing is encoded; it keeps what it is told and answers from that.
 */
public class VideoPublish {
    public enum VideoPublishInfoEnum {
        FRAME, BITRATE, RESOLUTION
    }

    private static final VideoPublish sInstance = new VideoPublish();

    public boolean previewing;
    public CameraPreviewConfig previewConfig;
    public SurfaceView previewSurface;
    public int scaleMode;
    public boolean previewMirror;
    public boolean mirror;
    public int phonePerformanceLevel;
    public boolean previewShareCtx;
    public boolean useGLClear;
    public int cameraPosition;
    public ITextureListener textureListener;
    public IPublishListener listener;
    /** "live", "screen" or null: the publish that runs. */
    public String publishing;
    public VideoEncoderConfig publishConfig;
    public boolean lowDelay;
    public List<ResolutionModifyConfig> resolutionModifyConfigs;
    public int resolutionModifyIntervalSecs;
    public boolean screenSession;
    public boolean screenLandscape;
    public MediaProjection screenProjection;
    public boolean screenPictureMode;
    public Bitmap screenPicture;
    public boolean originDataCapture;
    public int originFrames;
    public byte[] lastOriginFrame;
    public Bitmap watermark;
    public int watermarkX;
    public int watermarkY;
    public int suggestedBitrate;
    public int ptsDelta;
    public int iFrameRequests;
    public boolean streamStopped;
    public final OrangeFilterWrapper filter = new OrangeFilterWrapper();

    public static VideoPublish getInstance() {
        return sInstance;
    }

    public void setPhonePerformanceLevel(int level) {
        phonePerformanceLevel = level;
    }

    public void setPreviewShreCtxCfg(boolean shareCtx) {
        previewShareCtx = shareCtx;
    }

    public void setUseGLClear(boolean clear) {
        useGLClear = clear;
    }

    public void startPreview(CameraPreviewConfig config, IPublishListener publishListener) {
        previewConfig = config;
        cameraPosition = config.mCameraPosition;
        listener = publishListener;
        previewing = true;
    }

    public void updateCameraPreviewParam(CameraPreviewConfig config) {
        previewConfig = config;
        cameraPosition = config.mCameraPosition;
    }

    public int stopPreview() {
        previewing = false;
        previewSurface = null;
        return 0;
    }

    public void setPreviewSurfaceView(SurfaceView view) {
        previewSurface = view;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public void enablePreviewMirror(boolean enable) {
        previewMirror = enable;
    }

    public void enableMirror(boolean enable) {
        mirror = enable;
    }

    /** The camera can only switch while it is open. */
    public boolean setCameraPosition(int position) {
        cameraPosition = position;
        return previewing;
    }

    public void setTextureListener(ITextureListener texture) {
        textureListener = texture;
    }

    public OrangeFilterWrapper getOrangeFilterWrapperObject() {
        return filter;
    }

    public void setResolutionModifyConfigs(List<ResolutionModifyConfig> configs, int intervalSecs) {
        resolutionModifyConfigs = configs;
        resolutionModifyIntervalSecs = intervalSecs;
    }

    public void setLowDelayMode(boolean mode) {
        lowDelay = mode;
        if (publishConfig != null) {
            publishConfig.mLowDelay = mode;
        }
    }

    public int startPublishLiveVideo(String appName, String streamName, VideoEncoderConfig config) {
        return startPublish("live", config);
    }

    public int startPublishScreenVideo(String appName, String streamName, VideoEncoderConfig config) {
        return startPublish("screen", config);
    }

    private int startPublish(String kind, VideoEncoderConfig config) {
        publishing = kind;
        publishConfig = config;
        lowDelay = config.mLowDelay;
        suggestedBitrate = 0;
        return 0;
    }

    public void updateLivePublishVideoConfig(PublishVideoConfig config) {
        startPublish("live", config);
    }

    public void updateOriginPublishVideoConfig(PublishVideoConfig config) {
        startPublish("live", config);
    }

    public void stopPublishLiveVideo() {
        stopPublishVideo();
    }

    public void stopPublishScreenVideo() {
        stopPublishVideo();
    }

    public void stopPublishVideo() {
        publishing = null;
    }

    public void initScreenLiveSession(MediaProjection projection, IPublishListener publishListener, boolean landscape) {
        screenSession = true;
        screenProjection = projection;
        listener = publishListener;
        screenLandscape = landscape;
    }

    public void deInitScreenLiveSession() {
        screenSession = false;
        screenProjection = null;
    }

    public void changeScreenLiveMode(boolean pictureMode, Bitmap picture) {
        screenPictureMode = pictureMode;
        screenPicture = picture;
    }

    public void startOriginDataCapture(IPublishListener publishListener) {
        originDataCapture = true;
        listener = publishListener;
    }

    public void stopOriginDataCapture() {
        originDataCapture = false;
    }

    /** A raw frame for the encoder; kept only while origin-data capture runs. */
    public void setOriginFrameToEncode(byte[] data, int format, int width, int height, int rotation, long timestamp) {
        if (originDataCapture) {
            originFrames++;
            lastOriginFrame = data;
        }
    }

    public int setWatermark(Bitmap image, int x, int y) {
        watermark = image;
        watermarkX = x;
        watermarkY = y;
        return 0;
    }

    public void setNetworkBitrateSuggest(int bitrate) {
        suggestedBitrate = bitrate;
    }

    public void setDeltaYYPtsMillions(int delta) {
        ptsDelta = delta;
    }

    public void requestEncodeIFrame() {
        iFrameRequests++;
    }

    public void stopAndRecoverStream(boolean stop) {
        streamStopped = stop;
    }

    /**
     * From the running publish's settings (the bitrate last suggested for it, if any), 0 when none
     * runs; a resolution is width << 16 | height.
     */
    public int getVideoPublishInfo(VideoPublishInfoEnum info) {
        if (publishing == null) {
            return 0;
        }
        switch (info) {
            case FRAME:
                return publishConfig.mFrameRate;
            case BITRATE:
                return suggestedBitrate > 0 ? suggestedBitrate : publishConfig.mBitRate;
            default:
                return publishConfig.mEncodeWidth << 16 | publishConfig.mEncodeHeight;
        }
    }
}
