/*
 * Connects a native caller, reached through a callback pointer and ThunderNative, to the video
 * publish and playback libraries. On the publish side it runs camera preview, encoding and
 * capture-source switches through the VideoPublish singleton. On the play side it binds remote
 * streams to ThunderPlayerView instances. Publish state lives in two integer state fields and a
 * cached YVideoPublishVideoConfig that later calls read back, so init must run first, and the
 * preview, encode, orientation and capture calls all read each other's state. Playback state is
 * kept per stream key in VideoStreamInfo records, and work on the views is handed to the main
 * thread. Encoded frames, render events and decoded frames go back out through a native method,
 * ThunderNative and the registered decode observers.
 */
package com.pelmezo.livesdk.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.pelmezo.livesdk.ExternalVideoSource;
import com.pelmezo.livesdk.ThunderAPI;
import com.pelmezo.livesdk.ThunderConstant;
import com.pelmezo.livesdk.ThunderDefaultCamera;
import com.pelmezo.livesdk.ThunderPlayerView;
import com.pelmezo.livesdk.ThunderPreviewConfig;
import com.pelmezo.livesdk.ThunderPreviewView;
import com.pelmezo.livesdk.ThunderPublisher;
import com.pelmezo.livesdk.ThunderScreenCapture;
import com.pelmezo.livesdk.ThunderVideoCapture;
import com.pelmezo.livesdk.log.ThunderLog;
import com.pelmezo.livesdk.helper.ThunderNative;
import com.pelmezo.livesdk.helper.UidMap;
import com.pelmezo.livesdk.video.serviceConfig.VideoConfigManager;
import com.yy.mediaframework.CameraPreviewConfig;
import com.yy.mediaframework.IPublishListener;
import com.yy.mediaframework.ITextureListener;
import com.yy.mediaframework.PublishVideoConfig;
import com.yy.mediaframework.VideoPublish;
import com.yy.mediaframework.YYVideoCodec;
import com.yy.mediaframework.base.VideoEncoderConfig;
import com.yy.mediaframework.base.VideoEncoderType;
import com.yy.mediaframework.gpuimage.custom.OrangeFilterWrapper;
import com.yy.mediaframework.inteligence.common.ResolutionModifyConfig;
import com.yy.mediaframework.stat.VideoDataStat;
import com.yy.videoplayer.VideoPlayer;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.render.VideoRenderNotify;
import com.yy.videoplayer.stat.VideoPlayerDataStat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the publisher's listener, receiving encoded frames in onEncodeFrameData, and as its
 * texture listener, handing camera textures to a user callback in onTextureCallback. The same
 * instance is passed to startPreview, initScreenLiveSession and startOriginDataCapture.
 */
public class ThunderVideoEngineImp implements IPublishListener, ITextureListener {
    /**
     * Values of mVideoPublishState and mVideoPreviewState. Preview only ever takes NONE or
     * PREVIEW, and publish only ever takes NONE or ENCODE.
     */
    public static final int YYPUBLISH_VIDEO_STATE_NONE = 0;
    public static final int YYPUBLISH_VIDEO_STATE_PREVIEW = 1;
    public static final int YYPUBLISH_VIDEO_STATE_ENCODE = 2;
    /**
     * Sentinel for "not set yet", compared against VideoStreamInfo's stream id, encode type,
     * soft-decode flag and scale mode.
     */
    public final int INVALID_VALUE = -1;
    /**
     * Per-stream playback records keyed by stream key. These are created by whichever of
     * startPlayVideoStream, updatePlayVideoStream or onVideoStreamArrive sees the key first, and
     * removed only by stopPlayVideoStream.
     */
    ConcurrentHashMap<String, VideoStreamInfo> mVideoStreamInfoMap;
    /**
     * Decode observers keyed by the string uid from UidMap. onDecodedFrameData and
     * queryOnlyDecoded look them up here.
     */
    HashMap<String, IVideoDecodeObserver> mVideoFrameObserverMap;
    /**
     * Per-uid gate on decoded-frame delivery. onVideoStreamArrive sets it to true and
     * onVideoStreamStop sets it to false. A uid with no entry receives no frames even if an
     * observer is registered.
     */
    HashMap<String, Boolean> mVideoFrameObserverEnableMap;
    private VideoPublish mPublisher = null;
    /**
     * Native callback handle, where 0 means none is set. While it is 0, encoded frames and render
     * notifications are dropped instead of being passed to native code.
     */
    private long mCallBackPtr = 0;
    /**
     * When true, isUsingDefaultCamera reports false, so camera textures pass through unchanged.
     */
    private boolean bMixMode = false;
    /**
     * The current capture source. null is treated like the default camera by the encode paths.
     */
    private ThunderVideoCapture mCapture;
    private OrangeFilterWrapper mOrangeFilterWrapper;
    private ThunderVideoHiidoUtil mThunderVideoHiidoUtil;
    private static final int VIDEO_STAT_FPS = 0;
    private static final int VIDEO_STAT_BITRATE = 1;
    private static final int VIDEO_STAT_RESOLUTION = 2;
    private VideoConfigManager mVideoConfigManager;
    /**
     * NONE or ENCODE. Set to ENCODE by startEncodeVideo and updatePublishVideoConfig, and cleared
     * by stopEncodeVideo.
     */
    private int mVideoPublishState = YYPUBLISH_VIDEO_STATE_NONE;
    /**
     * NONE or PREVIEW. Set by startPreview, cleared by stopPreview, and checked before a preview
     * surface is attached.
     */
    private int mVideoPreviewState = YYPUBLISH_VIDEO_STATE_NONE;
    /**
     * The last encoder settings that took effect, used to restart encoding with the same play
     * type, mirror and latency. It stays null until a publish start succeeds or
     * updatePublishVideoConfig runs.
     */
    private YVideoPublishVideoConfig mCurrentVideoConfig = null;
    /**
     * Main-thread handler. Every prepareView and unPrepareView call runs on its looper.
     */
    private Handler mUiHandler = null;
    private Map<String, WeakReference> mPlayViewAndStreamKeyMap = new HashMap<>();

    /**
     * Shared frame-capture singleton that is told the capture resolution whenever preview starts
     * or the orientation changes.
     */
    private VideoFrameYuvCapture mVideoFrameCapture = VideoFrameYuvCapture.getInstance();
    private ThunderVideoPlayListener mThunderVideoPlayListener = null;
    /**
     * When set, the encoder is always put in low-delay mode, overriding the per-play-type setting
     * from checkLowDelayByType.
     */
    private boolean mIsEnableWebSdkCompatibility = false;
    /**
     * Whether the screen live session has been initialised. This stops initScreenLiveSession from
     * running twice before stopEncodeVideo resets it.
     */
    private boolean mScreenCaptureInited = false;
    /**
     * Whether origin-data capture and the external source's startCapture are running.
     * stopEncodeVideo clears it after stopping both.
     */
    private boolean mOriginYuvCaptureInited = false;

    public static String getVideoEngineVersion() {
        return "Android: 200.0.21&200.0.17";
    }

    /**
     * Runs the encoder crash test on its own thread and waits at most 500 ms for it. If the test
     * takes longer, construction continues while that thread keeps running.
     */
    public ThunderVideoEngineImp() {
        final CountDownLatch waitSync = new CountDownLatch(1);
        Runnable runTestVideoEncoderCrash = new Runnable() {
            @Override
            public void run() {
                try {
                    YYVideoCodec.testVideoEncoderCrash();
                }catch (Exception e) {
                    ThunderLog.error("ThunderVideoEngineImp","testVideoEncoderCrash crash " + e.toString());
                }
                // Counted down after the try/catch, so an exception thrown by the test still
                // releases the waiting constructor.
                waitSync.countDown();
            }
        };
        new Thread(runTestVideoEncoderCrash).start();
        try {
            // The timed await returns false on timeout, and that result is ignored.
            waitSync.await(500, TimeUnit.MILLISECONDS);
        } catch(Exception e) {
            ThunderLog.error("ThunderVideoEngineImp","testVideoEncoderCrash waitSync crash " + e.toString());
        }
    }

    /**
     * Must be called before any other method: the stream and observer maps, mPublisher and
     * mUiHandler are all created here, and most methods use them without a null check.
     */
    public void init() {
        mVideoStreamInfoMap = new ConcurrentHashMap<>();
        mVideoFrameObserverMap = new HashMap<>();
        mVideoFrameObserverEnableMap = new HashMap<>();
        mPublisher = VideoPublish.getInstance();
        mVideoConfigManager = VideoConfigManager.instance();
        mThunderVideoHiidoUtil = new ThunderVideoHiidoUtil(YYVideoLibMgr.instance().getAppContext());
        // Registers the stat helper here. startVideoEngine calls register again and
        // stopVideoEngine undoes it.
        mThunderVideoHiidoUtil.register();
        mThunderVideoPlayListener = new ThunderVideoPlayListener(YYVideoLibMgr.instance().getAppContext(),this);
        // Video info from the player library goes to the play listener, which is given this engine
        // so it can call back into it.
        YYVideoLibMgr.instance().setVideoInfoListener(mThunderVideoPlayListener);
        // Bound to the main looper. Thread-id comparisons against this looper's thread decide
        // whether view calls run directly or are posted.
        mUiHandler = new Handler(Looper.getMainLooper());
        ThunderVideoConfig config = new ThunderVideoConfig();
        // Starts the video configuration load asynchronously. The config object is not kept here.
        config.AsyncLoad();
    }

    public void setPreviewScaleMode(int scaleMode) {
        if (mPublisher != null) {
            mPublisher.setScaleMode(scaleMode);
        }
    }

    /**
     * Brings an existing player view in line with a new stream id, codec type or decode mode. It
     * unlinks and unprepares only what changed, then prepares and links again. It returns -1 when
     * the key has no view yet (only the id, type and flag are recorded), 1 when the view type is
     * 1, and 0 otherwise.
     */
    public int updatePlayVideoStream(String streamKey, long streamId, int streamType, boolean bSoftDecode) {
        int iRet = -1;
        boolean isExistedKey = mVideoStreamInfoMap.containsKey(streamKey);
        ThunderPlayerView thunderPlayerView = null;
        VideoStreamInfo streamInfo = null;

        ThunderLog.info("ThunderVideoEngineImp", "updatePlayVideoStream streamKey = " + streamKey + " streamId = " + streamId
                + " encodeType="+streamType+" bSoftDecode =="+bSoftDecode);
        // An unknown key still gets a record, so the stream id stored below is ready when a view
        // is attached later.
        if (!isExistedKey) {
            streamInfo = new VideoStreamInfo();
            mVideoStreamInfoMap.put(streamKey, streamInfo);
        } else {
            streamInfo = mVideoStreamInfoMap.get(streamKey);
        }
        thunderPlayerView = streamInfo.getThunderPlayerView();
        if (thunderPlayerView != null) {
            long oldStreamId = streamInfo.getStreamId();
            // A record at its defaults holds encode type 1 rather than INVALID_VALUE, so a stream
            // type other than 1 counts as a change on the first update.
            boolean isUpdateStreamType = streamInfo.getEncodeType() != INVALID_VALUE && streamInfo.getEncodeType() != streamType;
            // A flag of -1 (never set) compares as hardware decode. Passing bSoftDecode true on a
            // fresh record therefore counts as a change.
            boolean isUpdateHwOrSoftDecode = bSoftDecode != (streamInfo.getIsSoftDecodeFlag() == 1);
            // A different stream id only needs the old id unlinked; the view can stay prepared.
            // For example, an old id of 10 and a new id of 11 unlinks 10 and relinks 11 below.
            if (oldStreamId != INVALID_VALUE && oldStreamId != streamId && streamInfo.isLinkedToStream()) {
                thunderPlayerView.unLinkFromStream(oldStreamId);
                streamInfo.setLinkedToStream(false);
            }
            // A codec or decode-mode change needs the view fully unprepared, because
            // preparePlayerView picks the decode type from both values.
            if (isUpdateStreamType || isUpdateHwOrSoftDecode) {
                if (streamInfo.isLinkedToStream()) {
                    thunderPlayerView.unLinkFromStream();
                    streamInfo.setLinkedToStream(false);
                }
                if (streamInfo.isViewPrepared()) {
                    // Off the main thread, unPrepareView is posted without waiting. The prepared
                    // flag is cleared before the view has actually been unprepared, and the
                    // prepareView posted later runs after it on the same looper.
                    if (Thread.currentThread().getId() == mUiHandler.getLooper().getThread().getId()) {
                        thunderPlayerView.unPrepareView();
                    } else {
                        final ThunderPlayerView finalView = thunderPlayerView;
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finalView.unPrepareView();
                            }
                        });
                    }
                    streamInfo.setViewPrepared(false);
                }
            }
            ThunderLog.release("ThunderVideoEngineImp", "updatePlayVideoStream isUpdateStreamType:%b, isUpdateHwOrSoftDecode:%b" ,isUpdateStreamType, isUpdateHwOrSoftDecode);
            // Flags that were cleared above, or were never set, lead to a fresh prepare and link
            // with the new values.
            if (!streamInfo.isViewPrepared()) {
                preparePlayerView(thunderPlayerView, streamType, bSoftDecode);
                streamInfo.setViewPrepared(true);
            }
            if (!streamInfo.isLinkedToStream()) {
                thunderPlayerView.linkToStream(streamId);
                streamInfo.setLinkedToStream(true);
            }
            // Applies a scale mode saved earlier by startPlayVideoStream or a scale-mode setter to
            // the view again.
            if (streamInfo.getScaleMode() != INVALID_VALUE) {
                thunderPlayerView.setScaleMode(streamInfo.getScaleMode());
            }
            iRet = thunderPlayerView.getViewType() == 1 ? 1 : 0;
        }
        // Always stored, even when there is no view, so the next update compares against these
        // values.
        streamInfo.setStreamId(streamId);
        streamInfo.setEncodeType(streamType);
        streamInfo.setIsSoftDecodeFlag(bSoftDecode ? 1 : 0);
        return iRet;
    }

    /**
     * Acts only when a publish config is cached and the mode really changes. Before any encode has
     * started, the call is just logged.
     */
    public void setLowDelayMode(boolean mode) {
        if (mCurrentVideoConfig != null && mCurrentVideoConfig.bLowLatency != mode) {
            mPublisher.setLowDelayMode(mode);
            mCurrentVideoConfig.bLowLatency = mode;
        }
        ThunderLog.info("ThunderVideoEngineImp", "setLowDelayMode new mode "+mode+" old :"+
                (mCurrentVideoConfig == null?"null":mCurrentVideoConfig.bLowLatency));
    }

    /**
     * Prepares the stream's view for the decode type that the config manager maps from streamType.
     * It needs an existing record with a scale mode and a view, and returns -1 if any of these is
     * missing. It returns 1 when the decode type is 1, otherwise 0.
     */
    public int setDecodeType(final String streamKey, final int streamType) {
        VideoStreamInfo streamInfo = null;
        boolean isExistedKey = mVideoStreamInfoMap.containsKey(streamKey);
        if(!isExistedKey){
            ThunderLog.release("ThunderVideoEngineImp", "setDecodeType invalid key:%s", streamKey);
            return -1;
        }
        streamInfo = mVideoStreamInfoMap.get(streamKey);
        if(null == streamInfo){
            ThunderLog.release("ThunderVideoEngineImp", "setDecodeType key:%s haven't streamInfo", streamKey);
            return -1;
        }

        final int decodeType = mVideoConfigManager.getPlayViewTypeFromStream(streamType);
        ThunderLog.info("ThunderVideoEngineImp", "setDecodeType streamKey " + streamKey + " type:" +streamType);
        if (mVideoConfigManager == null) {
            ThunderLog.error("ThunderVideoEngineImp", "setDecodeType mVideoConfigManager == null!");
            return -1;
        }

        int scaleMode = streamInfo.getScaleMode();
        if (scaleMode == INVALID_VALUE) {
            ThunderLog.error("ThunderVideoEngineImp", "setDecodeType mVideoStreamInfoMap can't find scaleMode in map :" + mVideoStreamInfoMap.size());
            return -1;
        }
        final ThunderPlayerView view = streamInfo.getThunderPlayerView();
        if (view == null) {
            ThunderLog.error("ThunderVideoEngineImp", "setDecodeType mVideoStreamInfoMap can't find view in map :" + mVideoStreamInfoMap.size());
            return -1;
        }
        // On the main thread prepareView runs directly. From any other thread the caller blocks on
        // the latch until the posted prepare has finished, so setScaleMode below always acts on a
        // prepared view.
        if (Thread.currentThread().getId() == mUiHandler.getLooper().getThread().getId()) {
            view.prepareView(decodeType);
        } else {
            CountDownLatch barrier = new CountDownLatch(1);
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    view.prepareView(decodeType);
                    barrier.countDown();
                }
            });
            try {
                barrier.await();
            } catch (InterruptedException e) {
                ThunderLog.error("ThunderVideoEngineImp", "setDecodeType .barrier.await" + e.toString());
            }
        }
        // Scale mode is applied again after preparing.
        view.setScaleMode(scaleMode);
        ThunderLog.info("ThunderVideoEngineImp", streamKey + " setDecodeType success : scaleMode" + scaleMode  + ", decodeType: " + decodeType);
        return decodeType == 1 ? 1 : 0;
    }

    /**
     * Always returns true. It only registers the stat helper again when init has created it.
     */
    public boolean startVideoEngine() {
        if(mThunderVideoHiidoUtil != null){
            mThunderVideoHiidoUtil.register();
        }
        return true;
    }

    public boolean stopVideoEngine() {
        if(mThunderVideoHiidoUtil != null){
            mThunderVideoHiidoUtil.unRegister();
        }
        return true;
    }

    /**
     * Set to 0 to stop encoded frames and render events from being sent to native code.
     */
    public void setVideoEngineCallBack(long callBackPtr) {
        mCallBackPtr = callBackPtr;
    }

    /**
     * True only outside mix mode while the capture is a ThunderDefaultCamera or a subclass of it.
     */
    private boolean isUsingDefaultCamera() {
        return !bMixMode && mCapture != null && (mCapture instanceof ThunderDefaultCamera);
    }

    /**
     * Swaps the capture source. When encoding is running, it first stops the publish path that
     * belongs to the old source, then restarts encoding for the new source using the cached play
     * type and mode. Encoding is therefore expected to have a cached mCurrentVideoConfig, and
     * capture must be a ThunderVideoCapture.
     */
    public void attachVideoCapture(Object capture) {
        // Screen captures stop the screen publish path. External sources, the default camera and a
        // null capture all stop the live path.
        if (mVideoPublishState == YYPUBLISH_VIDEO_STATE_ENCODE) {
            if (mCapture != null && (mCapture instanceof ThunderScreenCapture)) {
                mPublisher.stopPublishScreenVideo();
            } else if (mCapture != null && mCapture.getClass() == ExternalVideoSource.class) {
                mPublisher.stopPublishLiveVideo();
            } else if (mCapture == null || mCapture instanceof ThunderDefaultCamera) {
                mPublisher.stopPublishLiveVideo();
            }
        }

        ThunderLog.info("ThunderVideoEngineImp", "detach capture: " + (mCapture == null ? "ThunderDefaultCamera" : mCapture.toString()) + " mVideoPublishState" + mVideoPublishState);

        mCapture = (ThunderVideoCapture) capture;
        ThunderLog.info("ThunderVideoEngineImp", "attach capture: " + mCapture.toString());

        // Rebuilds the encoder config rather than reusing the old one, because width and height
        // may need swapping for the new source.
        if (mVideoPublishState == YYPUBLISH_VIDEO_STATE_ENCODE) {
            VideoEncoderConfig newEncoderConfig = getVideoEncoderConfigByType(mCurrentVideoConfig.playType, mCurrentVideoConfig.mode);
            List<ResolutionModifyConfig> resolutionModifyConfigs = new ArrayList<>();
            // A landscape screen capture swaps encode width and height and uses the swapped
            // resolution steps. For example, a 720x1280 config becomes 1280x720.
            if (mCapture.getClass() == ThunderScreenCapture.class && ((ThunderScreenCapture)mCapture).isLandscap()) {
                int mid = newEncoderConfig.mEncodeWidth;
                newEncoderConfig.mEncodeWidth = newEncoderConfig.mEncodeHeight;
                newEncoderConfig.mEncodeHeight = mid;
                copyResolutionModifyConfigReverse(resolutionModifyConfigs);
            } else if ((mCapture != null && mCapture.getClass() != ThunderDefaultCamera.class)
                    || ((ThunderPreviewConfig) mCapture.getCaptureConfig()).captureOrientation != 1) {
                // The unswapped steps apply to any non-default-camera source and to a default
                // camera whose orientation is not 1. Only a default camera with orientation 1
                // reaches the swapping branch below.
                copyResolutionModifyConfig(resolutionModifyConfigs);
            } else {
                int mid = newEncoderConfig.mEncodeWidth;
                newEncoderConfig.mEncodeWidth = newEncoderConfig.mEncodeHeight;
                newEncoderConfig.mEncodeHeight = mid;
                copyResolutionModifyConfigReverse(resolutionModifyConfigs);
            }
            // Keeps the low-delay setting already cached instead of working it out again from the
            // play type.
            newEncoderConfig.mLowDelay = mCurrentVideoConfig.bLowLatency;
            mPublisher.setResolutionModifyConfigs(resolutionModifyConfigs, mVideoConfigManager.getCurrentIntervalSecs());
            // The screen session and origin-data capture are each set up once per encode run.
            // stopEncodeVideo resets both flags.
            if (mCapture instanceof ThunderScreenCapture) {
                if (!mScreenCaptureInited) {
                    ThunderScreenCapture thunderScreenCapture = (ThunderScreenCapture)mCapture;
                    mPublisher.initScreenLiveSession(thunderScreenCapture.getMediaProjection(), this, thunderScreenCapture.isLandscap());
                    mScreenCaptureInited = true;
                }
                mPublisher.startPublishScreenVideo("general", null, newEncoderConfig);
                ThunderLog.info("ThunderVideoEngineImp", "startPublishScreenVideo %dx%d %d %d %s %b %b",
                        newEncoderConfig.mEncodeWidth, newEncoderConfig.mEncodeHeight, newEncoderConfig.mFrameRate, newEncoderConfig.mBitRate,
                        newEncoderConfig.mEncodeType.name(), mCurrentVideoConfig.bMirrorFrontCamera, newEncoderConfig.mLowDelay);
            } else if (mCapture != null && mCapture.getClass() == ExternalVideoSource.class) {
                if (!mOriginYuvCaptureInited) {
                    ThunderLog.warn("ThunderVideoEngineImp", "startOriginDataCapture !");
                    mPublisher.startOriginDataCapture(this);
                    // Raw frames that the external source pushes are sent straight to the
                    // publisher's origin-frame input. Encoded-data pushes are ignored.
                    mCapture.startCapture(new ThunderPublisher.IVideoPublisher() {
                        @Override
                        public void pushVideoData(byte[] data, int format, int width, int height, int rotation, long timestamp) {
                            setOriginFrameToEncode(data, format, width, height, rotation, timestamp);
                        }
                        @Override
                        public void pushVideoData(byte[] encodedData, ThunderConstant.ThunderVideoEncodeType type, long dts, long pts) { }
                    });
                    mOriginYuvCaptureInited = true;
                }
                mPublisher.startPublishLiveVideo("general", null, newEncoderConfig);
                ThunderLog.info("ThunderVideoEngineImp", "startPublishLiveVideo yuv %dx%d %d %d %s %b %b",
                        newEncoderConfig.mEncodeWidth, newEncoderConfig.mEncodeHeight, newEncoderConfig.mFrameRate, newEncoderConfig.mBitRate,
                        newEncoderConfig.mEncodeType.name(), mCurrentVideoConfig.bMirrorFrontCamera, newEncoderConfig.mLowDelay);
            } else {
                mPublisher.startPublishLiveVideo("general", null, newEncoderConfig);
                ThunderLog.info("ThunderVideoEngineImp", "startPublishLiveVideo %dx%d %d %d %s %b %b",
                        newEncoderConfig.mEncodeWidth, newEncoderConfig.mEncodeHeight, newEncoderConfig.mFrameRate, newEncoderConfig.mBitRate,
                        newEncoderConfig.mEncodeType.name(), mCurrentVideoConfig.bMirrorFrontCamera, newEncoderConfig.mLowDelay);
            }
        }
    }

    /**
     * Thin wrappers over the config manager that log the value they return. The encoder and
     * preview lookups do not check mVideoConfigManager for null. The beauty level, share-context
     * and clear lookups fall back to 0, true and true when it is null.
     */
    private CameraPreviewConfig getCameraPreviewConfigByType(int playType, int previewMode) {
        CameraPreviewConfig result = mVideoConfigManager.getCameraPreviewConfigByType(playType, previewMode);
        ThunderLog.info("ThunderVideoEngineImp", "getCameraPreviewConfigByType:" + result.toString());
        return result;
    }

    private int getBeautyLevelInCurrentConfig() {
        int result = 0;
        if (mVideoConfigManager != null) {
            result = mVideoConfigManager.getCurrentBeautifyLevel();
        }
        ThunderLog.info("ThunderVideoEngineImp", "getBeautyLevelInCurrentConfig:" + result);
        return result;
    }

    private boolean getPreviewShareCtxConfig() {
        boolean result = true;
        if (mVideoConfigManager != null) {
            result = mVideoConfigManager.getPreviewShareCtxSupport();
        }
        ThunderLog.info("ThunderVideoEngineImp", "getPreviewShareCtxConfig:" + result);
        return result;
    }

    private boolean getUseClear() {
        boolean result = true;
        if (mVideoConfigManager != null) {
            result = mVideoConfigManager.getUseClear();
        }
        ThunderLog.info("ThunderVideoEngineImp", "getUseClear:" + result);
        return result;
    }

    private VideoEncoderConfig getVideoEncoderConfigByType(int playType, int mode) {
        VideoEncoderConfig result = mVideoConfigManager.getVideoEncodeConfigByType(playType, mode);
        ThunderLog.info("ThunderVideoEngineImp", "getVideoEncoderConfigByType:" + result.toString());
        return result;
    }

    private boolean checkLowDelayByType(int playType) {
        return mVideoConfigManager.checkLowDelayByType(playType);
    }

    /**
     * Copies only resolution, camera position, frame rate and orientation into a new library
     * preview config. Every other setting keeps the default that the library constructor gives it.
     */
    private CameraPreviewConfig toCameraPreviewConfig(ThunderPreviewConfig config) {
        CameraPreviewConfig newConf = new CameraPreviewConfig(0);
        newConf.mCaptureResolutionWidth = config.captureResolutionWidth;
        newConf.mCaptureResolutionHeight = config.captureResolutionHeight;
        newConf.mCameraPosition = config.cameraPosition;
        newConf.mCaptureFrameRate = config.captureFrameRate;
        newConf.mCaptureOrientation = config.captureOrientation;
        return newConf;
    }

    /**
     * Applies a new orientation. A screen capture may have its encode restarted. A default camera
     * gets its capture width and height swapped and its preview updated. The return value is the
     * cached config while encoding and null otherwise, except on the screen-capture path, which
     * returns the cached config in every case.
     */
    public YVideoPublishVideoConfig setOrientation(int orientation) {
        ThunderLog.info("ThunderVideoEngineImp"," setOrientation "+ orientation);
        if (mCapture != null && (mCapture instanceof ThunderScreenCapture)) {
            ThunderScreenCapture thunderScreenCapture = (ThunderScreenCapture)mCapture;
            // For screen capture, orientation 1 means landscape. A running encode is restarted only
            // when the requested orientation differs from the capture's current one.
            if ((thunderScreenCapture.isLandscap() && orientation != 1) ||
                    (!thunderScreenCapture.isLandscap() && orientation != 0)) {
                // Remembered before stopEncodeVideo clears the state, so only a previously running
                // encode is restarted.
                boolean recover = mVideoPublishState == YYPUBLISH_VIDEO_STATE_ENCODE;
                stopEncodeVideo();
                thunderScreenCapture.setIslandScape(orientation == 1);
                if (mCurrentVideoConfig != null && recover) {
                    startEncodeVideo(mCurrentVideoConfig.bMirrorFrontCamera, mCurrentVideoConfig.bLowLatency, mCurrentVideoConfig.playType, mCurrentVideoConfig.mode);
                }
            }
            return mCurrentVideoConfig;
        }
        // This path always edits the default camera's config, even when another non-screen source
        // is attached.
        ThunderDefaultCamera camera = ThunderAPI.sharedInstance().getPublisher().getDefaluteCamera();
        ThunderPreviewConfig config = (ThunderPreviewConfig) camera.getCaptureConfig();
        // An unchanged orientation leaves the resolution alone, so calling this twice with the
        // same value does not swap it back.
        if (orientation != config.captureOrientation) {
            config.captureOrientation = orientation;
            // Swaps width and height by addition and subtraction. For example, 640x360 gives width
            // 1000, then height 640, then width 360, ending at 360x640.
            config.captureResolutionWidth += config.captureResolutionHeight;
            config.captureResolutionHeight = config.captureResolutionWidth - config.captureResolutionHeight;
            config.captureResolutionWidth = config.captureResolutionWidth - config.captureResolutionHeight;
            camera.setCaptureConfig(config);
            if(mVideoFrameCapture != null) {
                mVideoFrameCapture.updateVideoCaptureFrameInfo(config.captureResolutionWidth, config.captureResolutionHeight);
            }
        }
        // The preview is updated in place, without stopping the encoder, only while previewing and
        // in one of two cases: a screen capture that is encoding, or a null capture that is not
        // encoding. Every other case stops the encode, updates the preview and then restarts.
        if ((mCapture != null && (mCapture instanceof ThunderScreenCapture)
                && mVideoPublishState == YYPUBLISH_VIDEO_STATE_ENCODE && mVideoPreviewState == YYPUBLISH_VIDEO_STATE_PREVIEW)
                || (mCapture == null && mVideoPublishState != YYPUBLISH_VIDEO_STATE_ENCODE && mVideoPreviewState == YYPUBLISH_VIDEO_STATE_PREVIEW)) {
            mPublisher.updateCameraPreviewParam(toCameraPreviewConfig(config));
        } else {
            boolean recover = mVideoPublishState == YYPUBLISH_VIDEO_STATE_ENCODE;
            stopEncodeVideo();
            mPublisher.updateCameraPreviewParam(toCameraPreviewConfig(config));
            if (mCurrentVideoConfig != null && recover) {
                startEncodeVideo(mCurrentVideoConfig.bMirrorFrontCamera, mCurrentVideoConfig.bLowLatency, mCurrentVideoConfig.playType, mCurrentVideoConfig.mode);
            }
        }
        // A restarted encode has already rebuilt the cached config for the new orientation, and an
        // unchanged orientation leaves it as it is.
        if (mCurrentVideoConfig != null && mVideoPublishState != YYPUBLISH_VIDEO_STATE_ENCODE
                && mCurrentVideoConfig.orientation != orientation) {
            mCurrentVideoConfig.orientation = orientation;
            mCurrentVideoConfig.encodeResolutionWidth += mCurrentVideoConfig.encodeResolutionHeight;
            mCurrentVideoConfig.encodeResolutionHeight = mCurrentVideoConfig.encodeResolutionWidth - mCurrentVideoConfig.encodeResolutionHeight;
            mCurrentVideoConfig.encodeResolutionWidth = mCurrentVideoConfig.encodeResolutionWidth - mCurrentVideoConfig.encodeResolutionHeight;
        }
        // Returning null means no encode is running, so the caller has no new encode settings to
        // apply.
        return (mVideoPublishState == YYPUBLISH_VIDEO_STATE_ENCODE) ? mCurrentVideoConfig : null;
    }

    /**
     * The surface is passed on only while preview is running. At any other time the view is just
     * logged and dropped.
     */
    public void setLocalVideoView(Object toView) {
        ThunderPreviewView previewView = (ThunderPreviewView) toView;
        ThunderLog.info("ThunderVideoEngineImp","setLocalVideoView " + mVideoPreviewState + " view " +
                (null != toView ? previewView.getSurfaceView() : "null"));
        if ((mVideoPreviewState == YYPUBLISH_VIDEO_STATE_PREVIEW) && previewView != null) {
            mPublisher.setPreviewSurfaceView(previewView.getSurfaceView());
        }
    }

    /**
     * Does the same as setLocalVideoView and also sets the scale mode, again only while
     * previewing.
     */
    public void setLocalVideoCanvas(Object toView, int scaleMode) {
        ThunderPreviewView previewView = (ThunderPreviewView) toView;
        ThunderLog.info("ThunderVideoEngineImp","setLocalVideoView " + mVideoPreviewState + " view " +
                (null != toView ? previewView.getSurfaceView() : "null"));
        if ((mVideoPreviewState == YYPUBLISH_VIDEO_STATE_PREVIEW) && previewView != null) {
            mPublisher.setPreviewSurfaceView(previewView.getSurfaceView());
            mPublisher.setScaleMode(scaleMode);
        }
    }

    /**
     * Starts camera preview from the config manager's settings for playType and mode, keeping the
     * camera position and orientation the user chose. It then writes the resolved resolution and
     * frame rate back into the default camera's config. It always returns 0.
     */
    public int startPreview(int playType, int mode) {
        ThunderDefaultCamera camera = ThunderAPI.sharedInstance().getPublisher().getDefaluteCamera();
        ThunderPreviewConfig config = (ThunderPreviewConfig) camera.getCaptureConfig();
        // Performance level, shared-context use and GL clear are given to the publisher before
        // startPreview, so the new preview picks them up.
        mPublisher.setPhonePerformanceLevel(getBeautyLevelInCurrentConfig());
        mPublisher.setPreviewShreCtxCfg(getPreviewShareCtxConfig());
        mPublisher.setUseGLClear(getUseClear());
        CameraPreviewConfig newConfig = getCameraPreviewConfigByType(playType, mode);
        newConfig.mCameraPosition = config.cameraPosition;
        // Orientation 1 swaps capture width and height. For example, a 1280x720 preset becomes
        // 720x1280.
        if (config.captureOrientation == 1) {
            int mid = newConfig.mCaptureResolutionWidth;
            newConfig.mCaptureResolutionWidth = newConfig.mCaptureResolutionHeight;
            newConfig.mCaptureResolutionHeight = mid;
        }
        if(mVideoFrameCapture != null) {
            mVideoFrameCapture.updateVideoCaptureFrameInfo(newConfig.mCaptureResolutionWidth, newConfig.mCaptureResolutionHeight);
        }
        newConfig.mCaptureOrientation = config.captureOrientation;
        mPublisher.startPreview(newConfig, this);
        // The texture listener is installed only when the user gave the camera a data callback.
        // onTextureCallback then forwards each texture to it.
        if (camera.getCameraDataCallback() != null) {
            ThunderLog.info("ThunderVideoEngineImp", "setTextureListener %s %s", camera.getCameraDataCallback().toString(), this.toString());
            mPublisher.setTextureListener(this);
        }
        mOrangeFilterWrapper = mPublisher.getOrangeFilterWrapperObject();
        // Writing these back lets setOrientation and the encode paths later read the resolution
        // that is actually in use.
        config.captureFrameRate = newConfig.mCaptureFrameRate;
        config.captureResolutionHeight = newConfig.mCaptureResolutionHeight;
        config.captureResolutionWidth = newConfig.mCaptureResolutionWidth;
        camera.setCaptureConfig(config);
        mVideoPreviewState = YYPUBLISH_VIDEO_STATE_PREVIEW;
        // If encoding was already running with the default camera, it is restarted for the new
        // preview with mirror and low latency off.
        if (mCapture != null && mCapture.getClass() == ThunderDefaultCamera.class) {
            if (mVideoPublishState == YYPUBLISH_VIDEO_STATE_ENCODE) {
                ThunderLog.info("ThunderVideoEngineImp", "startPreview attach camera SO publish:" + playType + ":" + mode);
                startEncodeVideo(false, false, playType, mode);
            }
        }
        return 0;
    }

    /**
     * Hands raw frames from an external source to the publisher. Frames are dropped if init has
     * not yet run.
     */
    public void setOriginFrameToEncode(byte[] data, int format, int width, int height, int rotation, long timestamp) {
        if (mPublisher != null) {
            mPublisher.setOriginFrameToEncode(data, format, width, height, rotation, timestamp);
        }
    }

    /**
     * Clears the preview state even when preview was not running; a wrong state is only logged.
     */
    public int stopPreview() {
        if (mVideoPreviewState != YYPUBLISH_VIDEO_STATE_PREVIEW) {
            ThunderLog.info("ThunderVideoEngineImp", "stopPreview previewState wrong:" + mVideoPreviewState);
        }
        mVideoPreviewState = YYPUBLISH_VIDEO_STATE_NONE;
        return mPublisher.stopPreview();
    }

    /**
     * Starts publishing with the encoder config for playType and mode. Width and height are
     * swapped for a landscape screen capture, or for a default-camera or null capture with
     * orientation 1. On success the cached config is updated, or created on first use, and it is
     * returned. The state becomes ENCODE whatever the publish call returned.
     */
    public YVideoPublishVideoConfig startEncodeVideo(boolean bMirrorFrontCamera, boolean bLowLatency, int playType, int mode) {
        VideoEncoderConfig newEncoderConfig = getVideoEncoderConfigByType(playType, mode);
        List<ResolutionModifyConfig> resolutionModifyConfigs = new ArrayList<>();
        // The first two branches swap both the encode size and every resolution step. The last
        // branch copies the steps unchanged.
        if (mCapture != null && mCapture.getClass() == ThunderScreenCapture.class && ((ThunderScreenCapture)mCapture).isLandscap()) {
            int mid = newEncoderConfig.mEncodeWidth;
            newEncoderConfig.mEncodeWidth = newEncoderConfig.mEncodeHeight;
            newEncoderConfig.mEncodeHeight = mid;
            copyResolutionModifyConfigReverse(resolutionModifyConfigs);
        }
        else if ((mCapture == null || mCapture.getClass() == ThunderDefaultCamera.class)
                && ((ThunderPreviewConfig) ThunderAPI.sharedInstance().getPublisher().getDefaluteCamera().getCaptureConfig()).captureOrientation == 1) {
            int mid = newEncoderConfig.mEncodeWidth;
            newEncoderConfig.mEncodeWidth = newEncoderConfig.mEncodeHeight;
            newEncoderConfig.mEncodeHeight = mid;
            copyResolutionModifyConfigReverse(resolutionModifyConfigs);
        }
        else {
            copyResolutionModifyConfig(resolutionModifyConfigs);
        }

        // Low delay is forced by web compatibility. Otherwise it comes from the play type. The
        // bLowLatency argument is not used in this method.
        if (mIsEnableWebSdkCompatibility) {
            newEncoderConfig.mLowDelay = true;
        } else {
            newEncoderConfig.mLowDelay = checkLowDelayByType(playType);
        }

        ThunderLog.info("ThunderVideoEngineImp", "startPublishVideo %dx%d %d %d %s %b %b",
                newEncoderConfig.mEncodeWidth, newEncoderConfig.mEncodeHeight, newEncoderConfig.mFrameRate, newEncoderConfig.mBitRate,
                newEncoderConfig.mEncodeType.name(), bMirrorFrontCamera, newEncoderConfig.mLowDelay);

        // The screen session, or an external source's origin-data capture, is set up once and is
        // reset only by stopEncodeVideo.
        if (mCapture != null && mCapture.getClass() == ThunderScreenCapture.class) {
            if (!mScreenCaptureInited) {
                ThunderScreenCapture thunderScreenCapture = (ThunderScreenCapture)mCapture;
                mPublisher.initScreenLiveSession(thunderScreenCapture.getMediaProjection(), this, thunderScreenCapture.isLandscap());
                mScreenCaptureInited = true;
            }
        } else if (mCapture != null && mCapture.getClass() == ExternalVideoSource.class) {
            if (!mOriginYuvCaptureInited) {
                mPublisher.startOriginDataCapture(this);
                mCapture.startCapture(new ThunderPublisher.IVideoPublisher() {
                    @Override
                    public void pushVideoData(byte[] data, int format, int width, int height, int rotation, long timestamp) {
                        setOriginFrameToEncode(data, format, width, height, rotation, timestamp);
                    }
                    @Override
                    public void pushVideoData(byte[] encodedData, ThunderConstant.ThunderVideoEncodeType type, long dts, long pts) { }
                });
                mOriginYuvCaptureInited = true;
            }
        }

        mPublisher.setResolutionModifyConfigs(resolutionModifyConfigs, mVideoConfigManager.getCurrentIntervalSecs());

        int iRet = -1;
        // A screen capture publishes through the screen path. Every other source, including null
        // and external, publishes through the live path.
        if (mCapture != null && (mCapture instanceof ThunderScreenCapture)) {
            iRet = mPublisher.startPublishScreenVideo("general", null, newEncoderConfig);
        } else {
            iRet = mPublisher.startPublishLiveVideo("general", null, newEncoderConfig);
        }

        // The cached config is refreshed only when the publisher returns 0. After a failure,
        // earlier values or null remain.
        if (0 == iRet) {
            int encodeType = 0;
            boolean hard = false;
            // Maps the library encoder type to a hard/soft flag and a codec number: H.264 gives 0
            // and H.265 gives 1. Any other type leaves 0 and false.
            if (newEncoderConfig.mEncodeType == VideoEncoderType.HARD_ENCODER_H264) {
                hard = true;
                encodeType = 0;
            } else if (newEncoderConfig.mEncodeType == VideoEncoderType.SOFT_ENCODER_X264) {
                hard = false;
                encodeType = 0;
            } else if (newEncoderConfig.mEncodeType == VideoEncoderType.SOFT_ENCODER_H265) {
                hard = false;
                encodeType = 1;
            } else if (newEncoderConfig.mEncodeType == VideoEncoderType.HARD_ENCODER_H265) {
                hard = true;
                encodeType = 1;
            }
            // The cached mode holds the config manager's current video level, not the mode
            // argument. updatePublishVideoConfig compares against this stored value.
            int videoLevel = mVideoConfigManager.getCurrentVideoLevel();
            if (mCurrentVideoConfig == null) {
                // Bitrate is divided by 1000 before it is cached. For example, 1200000 is stored
                // as 1200.
                mCurrentVideoConfig = new YVideoPublishVideoConfig(newEncoderConfig.mFrameRate, newEncoderConfig.mBitRate/1000,
                        newEncoderConfig.mEncodeWidth, newEncoderConfig.mEncodeHeight, encodeType, hard, videoLevel);
            }
            mCurrentVideoConfig.bLowLatency = newEncoderConfig.mLowDelay;
            mCurrentVideoConfig.bMirrorFrontCamera = bMirrorFrontCamera;
            mCurrentVideoConfig.playType = playType;
            mCurrentVideoConfig.mode = videoLevel;
            mCurrentVideoConfig.encodeFrameRate = newEncoderConfig.mFrameRate;
            mCurrentVideoConfig.encodeBitrate = newEncoderConfig.mBitRate/1000;
            mCurrentVideoConfig.encodeResolutionWidth = newEncoderConfig.mEncodeWidth;
            mCurrentVideoConfig.encodeResolutionHeight = newEncoderConfig.mEncodeHeight;
            mCurrentVideoConfig.bHardwareEncoder = hard;
            mCurrentVideoConfig.encodeType = encodeType;
            // The cached orientation comes from the final encode size. For example, 1280x720 gives
            // 1 and 720x1280 gives 0.
            mCurrentVideoConfig.orientation = (mCurrentVideoConfig.encodeResolutionWidth > mCurrentVideoConfig.encodeResolutionHeight) ? 1 : 0;
        }
        // Any state other than PREVIEW before the start is only logged.
        if (mVideoPublishState != YYPUBLISH_VIDEO_STATE_PREVIEW) {
            ThunderLog.info("ThunderVideoEngineImp", "startPublishVideo videoState wrong:" + mVideoPublishState);
        }
        mVideoPublishState = YYPUBLISH_VIDEO_STATE_ENCODE;
        return mCurrentVideoConfig;
    }

    /**
     * Stops publishing and, in this order, any origin-data capture and screen session that were
     * started, resetting their init flags. A later start can then set them up again. It always
     * returns 0.
     */
    public int stopEncodeVideo() {
        ThunderLog.info("ThunderVideoEngineImp", "stopEncodeVideo ....");
        if (mVideoPublishState != YYPUBLISH_VIDEO_STATE_ENCODE) {
            ThunderLog.info("ThunderVideoEngineImp", "stopEncodeVideo videoState wrong:" + mVideoPublishState);
        }
        // The state is cleared before the publisher is stopped, so setOrientation and
        // attachVideoCapture read NONE afterwards.
        mVideoPublishState = YYPUBLISH_VIDEO_STATE_NONE;
        mPublisher.stopPublishVideo();
        if (mOriginYuvCaptureInited) {
            mPublisher.stopOriginDataCapture();
            mCapture.stopCapture();
            mOriginYuvCaptureInited = false;
        }
        if (mScreenCaptureInited) {
            mPublisher.deInitScreenLiveSession();
            mScreenCaptureInited = false;
        }
        return 0;
    }

    public void changeScreenLiveMode(boolean pictureMode, Object bitmap) {
        mPublisher.changeScreenLiveMode(pictureMode, (Bitmap)bitmap);
    }

    /**
     * Attaches toView to the stream key, or keeps the current view when toView is null. It
     * prepares the view and links it when a stream id is already known. It returns -1 only for a
     * null or empty key and 0 otherwise, even when no view exists.
     */
    public int startPlayVideoStream(String streamKey, Object toView, int scaleMode, int streamType, boolean bSupportHdwDecode) {
        if (streamKey == null || streamKey.isEmpty()) {
            ThunderLog.error("ThunderVideoEngineImp", "ERROR startPlayVideoStream without right key:%s, scaleMode:%d, bSupportHdwDecode:%b",
                    streamKey, scaleMode, bSupportHdwDecode);
            return -1;
        }

        ThunderPlayerView existedView = null;
        VideoStreamInfo streamInfo = null;
        boolean isExistedStreamKey = mVideoStreamInfoMap.containsKey(streamKey);
        if (!isExistedStreamKey) {
            streamInfo = new VideoStreamInfo();
            mVideoStreamInfoMap.put(streamKey, streamInfo);
        } else {
            streamInfo = mVideoStreamInfoMap.get(streamKey);
        }
        // The decode mode is fixed the first time only. Later calls with another bSupportHdwDecode
        // leave the stored flag as it is.
        if (streamInfo.getIsSoftDecodeFlag() == INVALID_VALUE) {
            streamInfo.setIsSoftDecodeFlag(bSupportHdwDecode ? 0 : 1);
        }
        existedView = streamInfo.getThunderPlayerView();

        if (toView != null) {
            ThunderPlayerView view = (ThunderPlayerView)toView;
            if (existedView != null) {
                // A different view replaces the old one. The old view is unlinked at once and
                // unprepared on the main thread, and the new view is prepared and linked below.
                if (!view.equals(existedView)) {
                    existedView.unLinkFromStream();
                    streamInfo.setLinkedToStream(false);
                    if (Thread.currentThread().getId() == mUiHandler.getLooper().getThread().getId()) {
                        existedView.unPrepareView();
                    }else {
                        final ThunderPlayerView finalOldView = existedView;
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finalOldView.unPrepareView();
                            }
                        });
                    }
                    streamInfo.setViewPrepared(false);
                    ThunderLog.info("ThunderVideoEngineImp", "startPlayVideoStream changed view old:" + existedView + " new:" + view);
                } else {
                    // The same view with a different codec type must be torn down, because the
                    // prepared decode type depends on the codec.
                    if (streamInfo.getEncodeType() != INVALID_VALUE && streamInfo.getEncodeType() != streamType) {
                        if (streamInfo.isLinkedToStream()) {
                            view.unLinkFromStream();
                            streamInfo.setLinkedToStream(false);
                        }
                        if (streamInfo.isViewPrepared()) {
                            if (Thread.currentThread().getId() == mUiHandler.getLooper().getThread().getId()) {
                                view.unPrepareView();
                            } else {
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.unPrepareView();
                                    }
                                });
                            }
                            streamInfo.setViewPrepared(false);
                        }
                        ThunderLog.info("ThunderVideoEngineImp", "startPlayVideoStream different decodeType old:" + streamInfo.getEncodeType() + " new:" + streamType);
                        streamInfo.setEncodeType(streamType);
                    }
                    ThunderLog.info("ThunderVideoEngineImp", "startPlayVideoStream the same view old:" + existedView + " new:" + view);
                }
            }
            // setThunderPlayerView ignores null, but toView is non-null here.
            streamInfo.setThunderPlayerView(view);
        }
        existedView = streamInfo.getThunderPlayerView();

        if (existedView != null) {
            if (!streamInfo.isViewPrepared()) {
                preparePlayerView(existedView, streamType, streamInfo.getIsSoftDecodeFlag() == 1);
                streamInfo.setViewPrepared(true);
            }
            if (!streamInfo.isLinkedToStream()) {
                // Without a stream id, linking waits for onVideoStreamArrive, which links a
                // prepared, unlinked view.
                if (streamInfo.getStreamId() != INVALID_VALUE) {
                    existedView.linkToStream(streamInfo.getStreamId());
                    streamInfo.setLinkedToStream(true);
                    ThunderLog.info("ThunderVideoEngineImp", "startPlayVideoStream linkToStream %d", streamInfo.getStreamId());
                }
            } else {
                ThunderLog.info("ThunderVideoEngineImp", "startPlayVideoStream has linkedToStream %d", streamInfo.getStreamId());
            }
        } else {
            ThunderLog.release("ThunderVideoEngineImp", "ERROR startPlayVideoStream view is null");
        }

        // Saved even when there is no view, so updatePlayVideoStream and setDecodeType can apply
        // it later.
        streamInfo.setScaleMode(scaleMode);
        streamInfo.setEncodeType(streamType);

        ThunderLog.info("ThunderVideoEngineImp", "startPlayVideoStream key:%s, streamType:%d, scaleMode:%d, bSupportHdwDecode:%b",
                streamKey, streamType, scaleMode, bSupportHdwDecode);
        YYVideoLibMgr.instance().setUseClear(getUseClear());
        return 0;
    }

    /**
     * Unlinks and unprepares the stream's view and removes the record, so a later start for the
     * key begins from defaults. It returns -1 for an unknown key.
     */
    public int stopPlayVideoStream(String streamKey) {
        VideoStreamInfo info = mVideoStreamInfoMap.get(streamKey);
        ThunderPlayerView view = null;
        if (info != null) {
            ThunderLog.info("ThunderVideoEngineImp", "stopPlayVideoStream %s", streamKey);
            view = info.getThunderPlayerView();
            if (view != null) {
                view.unLinkFromStream();
                info.setLinkedToStream(false);
                if (Thread.currentThread().getId() == mUiHandler.getLooper().getThread().getId()) {
                    view.unPrepareView();
                }else {
                    final ThunderPlayerView finalView = view;
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finalView.unPrepareView();
                        }
                    });
                }
                info.setViewPrepared(false);
            } else {
                ThunderLog.release("ThunderVideoEngineImp", "ERROR stopPlayVideoStream unexsited view");
            }
            mVideoStreamInfoMap.remove(streamKey);
            return 0;
        } else {
            ThunderLog.release("ThunderVideoEngineImp", "ERROR stopPlayVideoStream unexsited key:%s", streamKey);
            return -1;
        }
    }

    /**
     * Searches the records for the first one bound to toView, then updates both its stored scale
     * mode and the view. If no record matches, it only logs.
     */
    public void setPlayVideoViewScaleMode(Object toView, int scaleMode){
        if(null == toView){
            return;
        }
        Iterator<Map.Entry<String, VideoStreamInfo>> it = null;
        VideoStreamInfo info = null;
        Set<Map.Entry<String, VideoStreamInfo>> entrySet = mVideoStreamInfoMap.entrySet();
        for (it = entrySet.iterator(); it.hasNext();) {
            Map.Entry<String, VideoStreamInfo> me = it.next();
            info = me.getValue();
            if (info == null || info.getThunderPlayerView() == null) {
                continue;
            }
            if (toView.equals(info.getThunderPlayerView())) {
                info.setScaleMode(scaleMode);
                info.getThunderPlayerView().setScaleMode(scaleMode);
                return;
            }
        }
        ThunderLog.warn("ThunderVideoEngineImp", "setPlayVideoViewScaleMode toView is not found!");
    }

    /**
     * A null observer removes both the observer and its enable flag for the uid. A non-null
     * observer is stored without changing the flag.
     */
    public void setVideoFrameObserver(String uid, Object observer) {
        if(null == observer){
            ThunderLog.info("ThunderVideoEngineImp","setVideoFrameObserver remove "+uid+" ->"+observer);
            mVideoFrameObserverMap.remove(uid);
            mVideoFrameObserverEnableMap.remove(uid);
        }else{
            ThunderLog.info("ThunderVideoEngineImp","setVideoFrameObserver "+uid+" ->"+observer);
            mVideoFrameObserverMap.put(uid,(IVideoDecodeObserver)observer);
        }
    }

    /**
     * Changes scale mode only when toView is the view already bound to the key. It returns false
     * for a missing key or view, or a different view, and otherwise the view's own setScaleMode
     * result.
     */
    public boolean updatePlayVideoView(String streamKey, Object toView, int scaleMode) {
        if (null == toView || streamKey == null || streamKey.isEmpty())
            return false;
        VideoStreamInfo info = mVideoStreamInfoMap.get(streamKey);
        if (info == null) {
            ThunderLog.release("ThunderVideoEngineImp", "updatePlayVideoView unexist info key:" + streamKey);
            return false;
        }
        ThunderPlayerView view = info.getThunderPlayerView();
        if (view == null)
            return false;
        if (!view.equals(toView)) {
            ThunderLog.warn("ThunderVideoEngineImp", "may toView is change!");
            return false;
        }

        info.setScaleMode(scaleMode);

        ThunderLog.debug("ThunderVideoEngineImp", "update play scale mode: " + scaleMode);

        return view.setScaleMode(scaleMode);
    }

    /**
     * Copies the config manager's resolution steps into dst unchanged. A null or empty list adds
     * nothing.
     */
    private void copyResolutionModifyConfig(List<ResolutionModifyConfig> dst) {
        if (mVideoConfigManager.getCurrentModifyConfig() != null && mVideoConfigManager.getCurrentModifyConfig().size() > 0) {
            for (int i = 0; i < mVideoConfigManager.getCurrentModifyConfig().size(); i++) {
                ResolutionModifyConfig tmp = new ResolutionModifyConfig(
                        mVideoConfigManager.getCurrentModifyConfig().get(i).width,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).height,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).minCodeRate,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).maxCodeRate,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).minFrameRate,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).maxFrameRate,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).videoEncoderType,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).encoderParams
                );
                dst.add(tmp);
            }
        }
    }

    /**
     * Same as copyResolutionModifyConfig but with width and height swapped in each step. For
     * example, a 640x360 step becomes 360x640. It is used whenever the encode size itself is
     * swapped.
     */
    private void copyResolutionModifyConfigReverse(List<ResolutionModifyConfig> dst) {
        if (mVideoConfigManager.getCurrentModifyConfig() != null && mVideoConfigManager.getCurrentModifyConfig().size() > 0) {
            for (int i = 0; i < mVideoConfigManager.getCurrentModifyConfig().size(); i++) {
                ResolutionModifyConfig tmp = new ResolutionModifyConfig(
                        mVideoConfigManager.getCurrentModifyConfig().get(i).height,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).width,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).minCodeRate,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).maxCodeRate,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).minFrameRate,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).maxFrameRate,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).videoEncoderType,
                        mVideoConfigManager.getCurrentModifyConfig().get(i).encoderParams
                );
                dst.add(tmp);
            }
        }
    }

    /**
     * Applies new encoder settings to a running publish without a full restart. The encoder is
     * rebuilt only when nothing is cached or playType or mode differs from the cache. Mirror
     * changes are applied separately. The state is then marked ENCODE.
     */
    public YVideoPublishVideoConfig updatePublishVideoConfig(boolean bMirrorFrontCamera, boolean bLowLatency, int playType, int mode) {

        // The cached mode holds the video level that startEncodeVideo stored. A mode argument that
        // differs from that level causes a rebuild even if play type and level are unchanged.
        if (mCurrentVideoConfig == null || (playType != mCurrentVideoConfig.playType) || mode != mCurrentVideoConfig.mode) {
            VideoEncoderConfig newEncoderConfig = getVideoEncoderConfigByType(playType, mode);
            List<ResolutionModifyConfig> resolutionModifyConfigs = new ArrayList<>();
            if (mCapture != null && mCapture.getClass() == ThunderScreenCapture.class && ((ThunderScreenCapture)mCapture).isLandscap()) {
                int mid = newEncoderConfig.mEncodeWidth;
                newEncoderConfig.mEncodeWidth = newEncoderConfig.mEncodeHeight;
                newEncoderConfig.mEncodeHeight = mid;
                copyResolutionModifyConfigReverse(resolutionModifyConfigs);
            }
            else if ((mCapture == null || mCapture.getClass() == ThunderDefaultCamera.class)
                    && ((ThunderPreviewConfig) ThunderAPI.sharedInstance().getPublisher().getDefaluteCamera().getCaptureConfig()).captureOrientation == 1) {
                int mid = newEncoderConfig.mEncodeWidth;
                newEncoderConfig.mEncodeWidth = newEncoderConfig.mEncodeHeight;
                newEncoderConfig.mEncodeHeight = mid;
                copyResolutionModifyConfigReverse(resolutionModifyConfigs);
            }
            else {
                copyResolutionModifyConfig(resolutionModifyConfigs);
            }

            // The encoder config is wrapped in a publish config so the update calls below can take
            // it.
            PublishVideoConfig videoConfig = new PublishVideoConfig();
            videoConfig.assign(newEncoderConfig);

            if (mIsEnableWebSdkCompatibility) {
                videoConfig.mLowDelay = true;
            } else {
                videoConfig.mLowDelay = checkLowDelayByType(playType);
            }
            if (videoConfig.mLowDelay != bLowLatency) {
                ThunderLog.info("ThunderVideoEngineImp", "updatePublishVideoConfig %b :%d", bLowLatency, playType);
            }
            mPublisher.setResolutionModifyConfigs(resolutionModifyConfigs, mVideoConfigManager.getCurrentIntervalSecs());
            // Publishing is stopped first. Screen capture then starts publishing again. External
            // and camera sources get an update call instead.
            mPublisher.stopPublishVideo();

            if (mCapture != null && mCapture.getClass() == ThunderScreenCapture.class) {
                mPublisher.startPublishScreenVideo("general", null, videoConfig);
            } else if (mCapture != null && mCapture.getClass() == ExternalVideoSource.class) {
                mPublisher.updateOriginPublishVideoConfig(videoConfig);
            } else {
                mPublisher.updateLivePublishVideoConfig(videoConfig);
            }

            int encodeType = 0;
            boolean hard = false;
            if (newEncoderConfig.mEncodeType == VideoEncoderType.HARD_ENCODER_H264) {
                hard = true;
                encodeType = 0;
            } else if (newEncoderConfig.mEncodeType == VideoEncoderType.SOFT_ENCODER_X264) {
                hard = false;
                encodeType = 0;
            } else if (newEncoderConfig.mEncodeType == VideoEncoderType.SOFT_ENCODER_H265) {
                hard = false;
                encodeType = 1;
            } else if (newEncoderConfig.mEncodeType == VideoEncoderType.HARD_ENCODER_H265) {
                hard = true;
                encodeType = 1;
            }
            int currentVideoLevel = mVideoConfigManager.getCurrentVideoLevel();
            // Updates the cached config as startEncodeVideo does, except orientation: non-camera
            // sources get 0 and the default camera or a null source gets the camera's capture
            // orientation.
            if (mCurrentVideoConfig == null) {
                mCurrentVideoConfig = new YVideoPublishVideoConfig(newEncoderConfig.mFrameRate, newEncoderConfig.mBitRate/1000,
                        newEncoderConfig.mEncodeWidth, newEncoderConfig.mEncodeHeight, encodeType, hard,currentVideoLevel);
            }
            mCurrentVideoConfig.playType = playType;
            mCurrentVideoConfig.mode = currentVideoLevel;
            mCurrentVideoConfig.encodeFrameRate = newEncoderConfig.mFrameRate;
            mCurrentVideoConfig.encodeBitrate = newEncoderConfig.mBitRate/1000;
            mCurrentVideoConfig.encodeResolutionWidth = newEncoderConfig.mEncodeWidth;
            mCurrentVideoConfig.encodeResolutionHeight = newEncoderConfig.mEncodeHeight;
            mCurrentVideoConfig.bHardwareEncoder = hard;
            mCurrentVideoConfig.encodeType = encodeType;
            if (null != mCapture && mCapture.getClass() != ThunderDefaultCamera.class) {
                mCurrentVideoConfig.orientation = 0;
            } else {
                mCurrentVideoConfig.orientation =
                        ((ThunderPreviewConfig) ThunderAPI.sharedInstance().getPublisher().getDefaluteCamera().getCaptureConfig()).captureOrientation;
            }
            mCurrentVideoConfig.bLowLatency = videoConfig.mLowDelay;
        }
        // Mirror is compared with the cached value, so only a change reaches enableMirror.
        if (bMirrorFrontCamera != mCurrentVideoConfig.bMirrorFrontCamera) {
            mPublisher.enableMirror(bMirrorFrontCamera);
            mCurrentVideoConfig.bMirrorFrontCamera = bMirrorFrontCamera;
        }
        // This marks the publish state as encoding without calling startEncodeVideo.
        if (YYPUBLISH_VIDEO_STATE_ENCODE != mVideoPublishState) {
            mVideoPublishState = YYPUBLISH_VIDEO_STATE_ENCODE;
            ThunderLog.info("ThunderVideoEngineImp","updatePublishVideoConfig state:"+mVideoPublishState);
        }

        return mCurrentVideoConfig;
    }

    /**
     * Writes the position into the default camera's config first, so the next startPreview keeps
     * it. It returns the publisher's result.
     */
    public boolean setCameraPosition(int position) {
        ((ThunderPreviewConfig) ThunderAPI.sharedInstance().getPublisher().getDefaluteCamera().getCaptureConfig()).cameraPosition = position;
        return mPublisher.setCameraPosition(position);
    }

    /**
     * Coordinates are truncated to ints. For example, 10.9 becomes 10.
     */
    public int setPubWatermark(float x, float y, Object image) {
        return mPublisher.setWatermark((Bitmap) image, (int) x, (int) y);
    }

    /**
     * Has no effect until startPreview has fetched the filter wrapper, and it always returns 0.
     */
    public int setPubFaceBeautyLevel(float level) {
        if(mOrangeFilterWrapper != null) {
            mOrangeFilterWrapper.setBeautyParam(level);
        }
        return 0;
    }

    /**
     * Records the stream id for the key, creating the record if needed. It links the view only
     * when the view is prepared and not yet linked, and enables decoded-frame delivery for the
     * uid. It returns -1 when the key has no view.
     */
    public int onVideoStreamArrive(String streamKey, long streamId) {
        VideoStreamInfo info = null;
        boolean isExistedKey = mVideoStreamInfoMap.containsKey(streamKey);
        if(!isExistedKey){
            info = new VideoStreamInfo();
            mVideoStreamInfoMap.put(streamKey, info);
        }else{
            info = mVideoStreamInfoMap.get(streamKey);
        }
        info.setStreamId(streamId);

        ThunderPlayerView view = info.getThunderPlayerView();
        if (view == null) {
            ThunderLog.warn("ThunderVideoEngineImp", "onVideoStreamArrive: cannot find video view for stream:%s", streamKey);
            return -1;
        }
        ThunderLog.info("ThunderVideoEngineImp", "link stream:%s, %d, %b", streamKey, streamId, info.isViewPrepared());
        // An unprepared view is left unlinked here. startPlayVideoStream links it once it has been
        // prepared.
        if(!info.isLinkedToStream() && info.isViewPrepared()) {
            view.linkToStream(streamId);
            if(null != view && null != view.getYspVideoView()) {
                view.getYspVideoView().setVideoInfoCallback(mThunderVideoPlayListener);
            }
            info.setLinkedToStream(true);
        }
        // The uid is the high 32 bits of the stream id. For example, an id of (5L << 32) | 7 gives
        // uid 5. Delivery is not enabled when the method returned early because there was no view.
        mVideoFrameObserverEnableMap.put(UidMap.getStringUid(streamId >> 32),true);
        return 0;
    }

    /**
     * Unlinks this stream id from the view, stops decoded-frame delivery for the uid and clears
     * the play listener. The record itself stays, so the view can link again on the next arrival.
     */
    public int onVideoStreamStop(String streamKey, long streamId) {
        VideoStreamInfo info = mVideoStreamInfoMap.get(streamKey);
        if(info == null){
            ThunderLog.release("ThunderVideoEngineImp", "onVideoStreamStop key:%s unexisted", streamKey);
            return -1;
        }
        ThunderPlayerView view = info.getThunderPlayerView();
        if (view == null) {
            ThunderLog.warn("ThunderVideoEngineImp", "onVideoStreamStop: cann't find video view for stream:%s", streamKey);
            return -1;
        }
        ThunderLog.info("ThunderVideoEngineImp", "unlink stream:%s-%d", streamKey, streamId);
        // Unlinks the given id specifically. stopPlayVideoStream uses the overload without an
        // argument.
        view.unLinkFromStream(streamId);
        info.setLinkedToStream(false);
        mVideoFrameObserverEnableMap.put(UidMap.getStringUid(streamId >> 32),false);
        if(null != view && null != view.getYspVideoView()) {
            view.getYspVideoView().setVideoInfoCallback(null);
        }
        return 0;
    }

    public int onRequestIFrame() {
        mPublisher.requestEncodeIFrame();
        return 0;
    }

    public int onDynamicBitrate(long bitrate) {
        // Converts kbps to bps.
        final int FINAL_BITRATE_WEIGHT = 1000;
        // The cast comes before the multiply. For example, 800 becomes 800000.
        mPublisher.setNetworkBitrateSuggest((int)bitrate * FINAL_BITRATE_WEIGHT);
        return 0;
    }

    /**
     * Appends the stat helper's anchor data to the library's per-stream anchor data. When init has
     * not run, the helper part is empty.
     */
    public String getAnchorHiidoStatInfo(long streamId) {
        String anchorStat = "";
        if (this.mThunderVideoHiidoUtil != null) {
            anchorStat = ThunderVideoHiidoUtil.getAnchorStatInfo();
        }
        return VideoDataStat.getInstance().getAnchorVideoData(streamId) + anchorStat;
    }

    /**
     * The same as the anchor stats, but for the audience side, using the player library's
     * per-stream data.
     */
    public String getAudienceHiidoStatInfo(long streamId) {
        String audienceStat = "";
        if (this.mThunderVideoHiidoUtil != null) {
            audienceStat = ThunderVideoHiidoUtil.getAudienceStatInfo();
        }
        return VideoPlayerDataStat.getInstance().getAudienceVideoData(streamId) + audienceStat;
    }

    /**
     * Types 0, 1 and 2 select frame rate, bitrate and resolution. Any other value returns 0.
     */
    public int getPublishRuntimeInfo(int type) {
        switch (type) {
            case VIDEO_STAT_FPS:
                return this.mPublisher.getVideoPublishInfo(VideoPublish.VideoPublishInfoEnum.FRAME);
            case VIDEO_STAT_BITRATE:
                return this.mPublisher.getVideoPublishInfo(VideoPublish.VideoPublishInfoEnum.BITRATE);
            case VIDEO_STAT_RESOLUTION:
                return this.mPublisher.getVideoPublishInfo(VideoPublish.VideoPublishInfoEnum.RESOLUTION);
            default:
                return 0;
        }
    }

    /**
     * Only frame rate and resolution are supported here. Type 1, and any other type, returns 0.
     */
    public long getPlayRuntimeInfo(long streamId, int type) {
        switch (type) {
            case VIDEO_STAT_FPS:
                return VideoPlayer.getInstance().getPlayerInfo(streamId, VideoPlayer.VideoPlayerInfoEnum.FRAME);
            case VIDEO_STAT_RESOLUTION:
                return VideoPlayer.getInstance().getPlayerInfo(streamId, VideoPlayer.VideoPlayerInfoEnum.RESOLUTION);
            default:
                return 0L;
        }
    }

    /**
     * Passes the PTS adjustment in milliseconds to the publisher. It always returns 0.
     */
    public int setPublisherPtsAdjustVal(int adjustVal) {
        if (mPublisher != null) {
            ThunderLog.debug("ThunderVideoEngineImp", "setPublisherPtsAdjustVal " + adjustVal);
            mPublisher.setDeltaYYPtsMillions(adjustVal);
        }
        return 0;
    }

    @Override
    public void onEncodeFrameData(byte[] data, int len, long pts, long dts, int frameType, VideoEncoderType encoderType, int svcTid, int svcSid) {
        // Native codec numbering, different from the 0/1 values cached in the publish config:
        // H.264 is 1 and H.265 is 2. DEFAULT and ERROR keep 1 and software, after a warning.
        int encodeType = 1;
        boolean bHardware = false;
        switch (encoderType) {
            case SOFT_ENCODER_X264:
                bHardware = false;
                encodeType = 1;
                break;
            case HARD_ENCODER_H264:
                bHardware = true;
                encodeType = 1;
                break;
            case SOFT_ENCODER_H265:
                bHardware = false;
                encodeType = 2;
                break;
            case HARD_ENCODER_H265:
                bHardware = true;
                encodeType = 2;
                break;
            case DEFAULT:
            case ERROR:
                ThunderLog.warn("yvideo-Java", "unknown encoder type" + encoderType.toString());
                break;
        }
        if (mCallBackPtr != 0) {
            onVideoEncodedFrame(mCallBackPtr, data, len, pts, dts, frameType, encodeType, bHardware, svcTid, svcSid);
        }
    }

    /**
     * Returns the texture id unchanged unless the default camera is in use outside mix mode and
     * the user set a data callback. In that case it returns whatever texture id the callback
     * returns.
     */
    @Override
    public int onTextureCallback(int textureId, int width, int height) {
        if (!isUsingDefaultCamera()) {
            return textureId;
        }
        ThunderDefaultCamera camera = ThunderAPI.sharedInstance().getPublisher().getDefaluteCamera();
        if (camera.getCameraDataCallback() == null) {
            return textureId;
        }
        return camera.getCameraDataCallback().onTextureCallback(textureId, width, height);
    }

    /**
     * Render notifications reach native code only while a callback pointer is set.
     */
    void onVideoRenderNotify(ArrayList<VideoRenderNotify> notifications) {
        if (mCallBackPtr != 0) {
            ThunderNative.onVideoRenderEvent(mCallBackPtr, notifications);
        }
    }

    /**
     * Any hardware decode error turns hardware decoding off for both codec selectors 1 and 2 in
     * native code, and in the config manager. New views are then prepared with the software path.
     */
    void onHardwareDecodeErrorNotify(long userGroupId, long streamId, int errorType) {
        ThunderLog.info("ThunderVideoEngineImp", "onHardwareDecodeErrorNotify %d", errorType);

        ThunderNative.enableHardwareDecoder(false, 1);
        ThunderNative.enableHardwareDecoder(false, 2);
        if (mVideoConfigManager != null) {
            mVideoConfigManager.disableHardDecode(true);
        }
    }

    /**
     * Reports only whether a decode observer is registered for the uid. The enable flag is not
     * considered.
     */
    public boolean queryOnlyDecoded(int uid) {
        IVideoDecodeObserver observer = mVideoFrameObserverMap.get(UidMap.getStringUid(uid));
        if (null == observer) {
            return false;
        }
        return true;
    }

    /**
     * Forwards a decoded frame only when an observer is registered and the uid's enable flag is
     * exactly TRUE. A missing or false flag drops the frame without logging.
     */
    public void onDecodedFrameData(long uid, int w, int h, byte[] data,int dataLen, long renderTimeMs){
        IVideoDecodeObserver observer = mVideoFrameObserverMap.get(UidMap.getStringUid(uid));
        if (null == observer) {
            ThunderLog.info("ThunderVideoEngineImp", "onVideoDecodedFrame not found uid "+uid);
            return;
        }
        if(Boolean.TRUE.equals(mVideoFrameObserverEnableMap.get(UidMap.getStringUid(uid)))){
            observer.onVideoDecodeFrame(UidMap.getStringUid(uid),w,h,data,dataLen,renderTimeMs);
        }
    }

    /**
     * Implemented in native code and passed the handle stored by setVideoEngineCallBack.
     */
    private native void onVideoEncodedFrame(long callbackPtr, byte[] data, int len, long pts, long dts, int frameType, int encodeType, boolean bHardware, int svcTid, int svcSid);

    /**
     * Holds the last applied publish settings. Bitrate is the encoder bitrate divided by 1000,
     * mode is the config manager's video level, and orientation is 1 for landscape.
     */
    private static class YVideoPublishVideoConfig {
        int encodeFrameRate;
        int encodeBitrate;
        int encodeResolutionWidth;
        int encodeResolutionHeight;
        int encodeType;
        boolean bHardwareEncoder;
        int mode;
        boolean bMirrorFrontCamera;
        boolean bLowLatency;
        int playType;
        int orientation;

        /**
         * Mirror, low latency, play type and orientation are not set here. Both callers assign
         * them straight after construction.
         */
        public YVideoPublishVideoConfig(int encodeFrameRate, int encodeBitrate, int encodeResolutionWidth, int encodeResolutionHeight,
                                        int encodeType, boolean bHardwareEncoder, int mode) {
            this.encodeFrameRate = encodeFrameRate;
            this.encodeBitrate = encodeBitrate;
            this.encodeResolutionWidth = encodeResolutionWidth;
            this.encodeResolutionHeight = encodeResolutionHeight;
            this.encodeType = encodeType;
            this.bHardwareEncoder = bHardwareEncoder;
            this.mode = mode;
        }
        @Override
        public String toString() {
            return ""+encodeResolutionWidth+"x"+encodeResolutionHeight+"@"+encodeFrameRate+" "+encodeBitrate+" hard:"+bHardwareEncoder+" mode:"+mode;
        }
    }

    /**
     * Does nothing while the publish state is NONE. Otherwise it passes the stop or recover flag
     * to the publisher.
     */
    public void stopAndRecoverVideoEncode(boolean stop) {
        if (mPublisher != null && mVideoPublishState != YYPUBLISH_VIDEO_STATE_NONE) {
            mPublisher.stopAndRecoverStream(stop);
        }
    }

    /**
     * Passes first-frame render timing straight on to native code.
     */
    public void onFirstFrameRenderNotify(long userGroupId, long streamId, long currentSystemMilliSecond, long firstFrameToRenderInMilliSec, int eatenFrames) {
        ThunderNative.onFirstFrameRenderNotify(userGroupId, streamId, currentSystemMilliSecond, firstFrameToRenderInMilliSec, eatenFrames);
    }

    /**
     * Passes a remote stream's new size straight on to native code.
     */
    public void onUpdateVideoSizeChanged(long streamId, int width, int height) {
        ThunderNative.onUpdateVideoSizeChanged(streamId, width, height);
    }

    /**
     * Stores the flag used by the next encode start or config update, changes low delay on the
     * running encode if there is one, and tells native code as well.
     */
    public void setWebSdkCompatibility(boolean enable) {
        mIsEnableWebSdkCompatibility = enable;
        setLowDelayMode(enable);
        ThunderNative.enableLowLatency(enable);
    }

    /**
     * Sets preview mirror and published-stream mirror together: 0 mirrors preview only, 1 both, 2
     * neither, 3 the stream only. It returns -1 for any other mode or before init.
     */
    public int setLocalVideoMirrorMode(int mirrorMode) {
        if (mPublisher != null) {
            switch (mirrorMode) {
                case 0:
                    mPublisher.enablePreviewMirror(true);
                    mPublisher.enableMirror(false);
                    break;
                case 1:
                    mPublisher.enablePreviewMirror(true);
                    mPublisher.enableMirror(true);
                    break;
                case 2:
                    mPublisher.enablePreviewMirror(false);
                    mPublisher.enableMirror(false);
                    break;
                case 3:
                    mPublisher.enablePreviewMirror(false);
                    mPublisher.enableMirror(true);
                    break;
                default:
                    ThunderLog.info("ycall-Java", "invalid mirror mode");
                    return -1;
            }
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * Works out the decode type, 0 for soft decode or otherwise the config manager's type for the
     * codec, and prepares the view on the main thread. It blocks the caller until that has
     * finished. The method is synchronized, so only one caller waits here at a time.
     */
    private synchronized void preparePlayerView(ThunderPlayerView view, int codecType, boolean isSoftDecode) {
        ThunderLog.info("ThunderVideoEngineImp", "prepareView view:" + view + " codecType="+codecType+
                        " isSoftDecode="+isSoftDecode);
        // Stays -1 when hardware decode is asked for but the config manager is null.
        int decodeType = -1;
        if(isSoftDecode){
            decodeType = 0;
        }else if (mVideoConfigManager != null){
            decodeType = mVideoConfigManager.getPlayViewTypeFromStream(codecType);
        }
        if (Thread.currentThread().getId() == mUiHandler.getLooper().getThread().getId()) {
            view.prepareView(decodeType);
        } else {
            final int f_decodeType = decodeType;
            CountDownLatch barrier = new CountDownLatch(1);
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    view.prepareView(f_decodeType);
                    barrier.countDown();
                }
            });
            try {
                barrier.await();
            } catch (InterruptedException e) {
                ThunderLog.error("ThunderVideoEngineImp", "prepareView .barrier.await" + e.toString());
            }
        }
    }

    /**
     * The playback state for one stream key. The linked and prepared flags let the stream methods
     * skip a link or prepare that is already done. Each setter logs the change together with the
     * stream id.
     */
    private class VideoStreamInfo {
        private long mStreamId;
        private ThunderPlayerView mThunderPlayerView;
        private int mIsSoftDecodeFlag;
        private int mEncodeType;
        private int mScaleMode;
        private boolean mIsLinkedToStream;
        private boolean mIsViewPrepared;

        /**
         * Stream id, soft-decode flag and scale mode start at INVALID_VALUE, but encode type
         * starts at 1. The comparisons in updatePlayVideoStream and startPlayVideoStream therefore
         * treat it as already set.
         */
        public VideoStreamInfo() {
            mStreamId = -1;
            mThunderPlayerView = null;
            mIsSoftDecodeFlag = -1;
            mEncodeType = 1;
            mScaleMode = -1;
            mIsLinkedToStream = false;
            mIsViewPrepared = false;
            ThunderLog.release("ThunderVideoEngineImp", "VideoStreamInfo construct streamId:%d", mStreamId);
        }

        public long getStreamId() {
            return mStreamId;
        }

        public void setStreamId(long streamId) {
            mStreamId = streamId;
            ThunderLog.release("ThunderVideoEngineImp", "VideoStreamInfo setStreamId " + streamId);
        }

        public ThunderPlayerView getThunderPlayerView() {
            return mThunderPlayerView;
        }

        /**
         * A null view is logged and ignored, so once a view is bound it can be replaced but never
         * cleared.
         */
        public void setThunderPlayerView(ThunderPlayerView thunderPlayerView) {
            if (thunderPlayerView != null) {
                mThunderPlayerView = thunderPlayerView;
                ThunderLog.release("ThunderVideoEngineImp", "VideoStreamInfo setThunderPlayerView streamId:" + mStreamId + " view:" + thunderPlayerView);
            } else {
                ThunderLog.error("ThunderVideoEngineImp", "VideoStreamInfo setThunderPlayerView null");
            }
        }

        public int getIsSoftDecodeFlag() {
            return mIsSoftDecodeFlag;
        }

        public void setIsSoftDecodeFlag(int isSoftDecodeFlag) {
            mIsSoftDecodeFlag = isSoftDecodeFlag;
            ThunderLog.release("ThunderVideoEngineImp", "VideoStreamInfo streamId:" + mStreamId + " setIsSoftDecodeFlag " + isSoftDecodeFlag);
        }

        public int getEncodeType() {
            return mEncodeType;
        }

        public void setEncodeType(int encodeType) {
            mEncodeType = encodeType;
            ThunderLog.release("ThunderVideoEngineImp", "VideoStreamInfo streamId:" + mStreamId + " setEncodeType " + mEncodeType);
        }

        public int getScaleMode() {
            return mScaleMode;
        }

        public void setScaleMode(int scaleMode) {
            mScaleMode = scaleMode;
            ThunderLog.release("ThunderVideoEngineImp", "VideoStreamInfo streamId:" + mStreamId + " setScaleMode " + scaleMode);
        }

        public boolean isLinkedToStream() {
            return mIsLinkedToStream;
        }

        public void setLinkedToStream(boolean linkedToStream) {
            mIsLinkedToStream = linkedToStream;
            ThunderLog.release("ThunderVideoEngineImp", "VideoStreamInfo streamId:" + mStreamId + " setLinkedToStream " + linkedToStream);
        }

        public boolean isViewPrepared() {
            return mIsViewPrepared;
        }

        public void setViewPrepared(boolean prepared) {
            mIsViewPrepared = prepared;
            ThunderLog.release("ThunderVideoEngineImp", "VideoStreamInfo streamId:" + mStreamId + " setPrepared " + prepared);
        }
    }
}
