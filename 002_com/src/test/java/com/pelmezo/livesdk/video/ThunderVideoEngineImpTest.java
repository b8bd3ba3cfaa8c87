/*
 * Drives ThunderVideoEngineImp through local preview, encoding and remote playback under
 * Robolectric, reading the results back from the VideoPublish and VideoPlayer singletons and the
 * views it fills. Each test builds a fresh engine on a freshly initialised ThunderAPI, so the
 * default camera config and the publisher state start from the same place. Native encoded-frame
 * output is caught by ShadowEngine instead of reaching the library. Singletons such as
 * VideoConfigManager and the static list in ShadowEngine outlive a test, so setUp and tearDown put
 * them back, and the stats test clears the list before it asserts.
 */
package com.pelmezo.livesdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.pelmezo.livesdk.ExternalVideoSource;
import com.pelmezo.livesdk.ThunderAPI;
import com.pelmezo.livesdk.ThunderDefaultCamera;
import com.pelmezo.livesdk.ThunderPlayerView;
import com.pelmezo.livesdk.ThunderPreviewConfig;
import com.pelmezo.livesdk.ThunderPreviewView;
import com.pelmezo.livesdk.ThunderScreenCapture;
import com.pelmezo.livesdk.video.serviceConfig.VideoConfigManager;
import com.pelmezo.stubs.ShadowThunderNative;
import com.yy.mediaframework.PublishVideoConfig;
import com.yy.mediaframework.VideoPublish;
import com.yy.mediaframework.base.VideoEncoderType;
import com.yy.videoplayer.VideoPlayer;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.view.YspVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThunderVideoEngineImpTest.ShadowEngine.class)
public class ThunderVideoEngineImpTest {
    /** Sees what reaches the engine's native encoded-frame call. */
    @Implements(ThunderVideoEngineImp.class)
    public static class ShadowEngine {
        /**
         * Static, so entries from earlier tests stay in it until someone clears it; each entry is
         * "callbackPtr:len:encodeType:bHardware".
         */
        static final List<String> encodedFrames = new ArrayList<>();

        @Implementation
        protected void onVideoEncodedFrame(long callbackPtr, byte[] data, int len, long pts, long dts, int frameType,
                int encodeType, boolean bHardware, int svcTid, int svcSid) {
            encodedFrames.add(callbackPtr + ":" + len + ":" + encodeType + ":" + bHardware);
        }
    }

    /**
     * Packs 5 into the high 32 bits and 7 into the low 32 bits; every play test uses this one
     * value for both arrival and stop.
     */
    private static final long STREAM_ID = (5L << 32) | 7;
    private final Application app = RuntimeEnvironment.getApplication();
    private final VideoPublish publish = VideoPublish.getInstance();
    private ThunderAPI api;
    private ThunderVideoEngineImp engine;

    @Before
    public void setUp() {
        // Native shadow state is static and has no Robolectric resetter, so it is cleared here
        // before ThunderAPI initialises against it.
        ShadowThunderNative.reset();
        api = ThunderAPI.sharedInstance();
        assertTrue(api.initWithAppId(1, 2, app, new Handler(Looper.getMainLooper())));
        engine = new ThunderVideoEngineImp();
        // init must run before any other engine call here, since every test starts right after it.
        engine.init();
    }

    @After
    public void tearDown() {
        engine.stopVideoEngine();
        // A hardware decode error in one test turns hardware decoding off in this shared manager;
        // switching it back keeps that from reaching later tests.
        VideoConfigManager.instance().disableHardDecode(false);
        api.deInit();
    }

    private ThunderPreviewConfig cameraConfig() {
        // Returns the default camera's live config object, so writes through it change what the
        // next startPreview uses and reads show what preview wrote back.
        return (ThunderPreviewConfig) api.getPublisher().getDefaluteCamera().getCaptureConfig();
    }

    /**
     * Starts play on key "k" and then reports the stream arriving, leaving the view bound to
     * STREAM_ID; the shared first half of the play tests.
     */
    private ThunderPlayerView playArrived() {
        ThunderPlayerView view = new ThunderPlayerView(app);
        assertEquals(0, engine.startPlayVideoStream("k", view, 2, 1, true));
        assertEquals(0, engine.onVideoStreamArrive("k", STREAM_ID));
        return view;
    }

    @Test
    public void previewRunsWithTheDefaultCameraAndTakesViewsOnlyWhileRunning() {
        // Set before startPreview, so preview picks up orientation 1 and position 1; the config
        // string below echoes both.
        cameraConfig().captureOrientation = 1;
        cameraConfig().cameraPosition = 1;
        assertEquals(0, engine.startPreview(0, 2));
        assertTrue(publish.previewing);
        assertEquals("960x544@24 camera:1 orientation:1", publish.previewConfig.toString());
        // Preview writes the resolution and rate it chose back into the camera config: 960x544 at
        // 24 for mode 2.
        assertEquals(960, cameraConfig().captureResolutionWidth);
        assertEquals(544, cameraConfig().captureResolutionHeight);
        assertEquals(24, cameraConfig().captureFrameRate);

        ThunderPreviewView view = new ThunderPreviewView(app);
        engine.setLocalVideoCanvas(view, 2);
        assertSame(view.getSurfaceView(), publish.previewSurface);
        assertEquals(2, publish.scaleMode);
        engine.setPreviewScaleMode(3);
        assertEquals(3, publish.scaleMode);
        assertTrue(engine.setCameraPosition(0));
        assertEquals(0, cameraConfig().cameraPosition);
        // Mode 3 is accepted and turns off preview mirroring while keeping mirroring on the
        // published stream; 4 is out of range and gives -1.
        assertEquals(0, engine.setLocalVideoMirrorMode(3));
        assertFalse(publish.previewMirror);
        assertTrue(publish.mirror);
        assertEquals(-1, engine.setLocalVideoMirrorMode(4));

        assertEquals(0, engine.stopPreview());
        assertFalse(publish.previewing);
        // Once preview has stopped, a new view no longer reaches the publisher, so previewSurface
        // stays null.
        engine.setLocalVideoView(new ThunderPreviewView(app));
        assertNull(publish.previewSurface);
    }

    @Test
    public void encodeConfigFollowsPlayTypeModeAndOrientation() {
        engine.startPreview(0, 1);
        // The returned config renders as "WxH@fps bitrate hard:flag mode:n"; the same arguments
        // always give 368x640@15 with 600 here.
        assertEquals("368x640@15 600 hard:true mode:1", String.valueOf(engine.startEncodeVideo(true, false, 1, 1)));
        assertEquals("live", publish.publishing);
        assertTrue(publish.publishConfig.mLowDelay);
        // Starting the encode also installs two resolution-change configs on a 5 second interval.
        assertEquals(2, publish.resolutionModifyConfigs.size());
        assertEquals(5, publish.resolutionModifyIntervalSecs);

        assertEquals("544x960@24 1200 hard:true mode:2", String.valueOf(engine.updatePublishVideoConfig(true, true, 0, 2)));
        PublishVideoConfig updated = (PublishVideoConfig) publish.publishConfig;
        assertFalse(updated.mLowDelay);
        // Calling again with mode 2 keeps the same config object instead of building a new one,
        // and turns mirroring off.
        engine.updatePublishVideoConfig(false, true, 0, 2);
        assertSame(updated, publish.publishConfig);
        assertFalse(publish.mirror);

        // Low delay is kept by the engine across the restart: the encode started at 147 with a
        // first argument of false still has mLowDelay set.
        engine.setLowDelayMode(true);
        assertTrue(publish.lowDelay);
        engine.setWebSdkCompatibility(true);
        engine.stopEncodeVideo();
        engine.startEncodeVideo(false, false, 0, 2);
        assertTrue(publish.publishConfig.mLowDelay);

        // Orientation 1 swaps the encode size to 960x544, while the camera capture width is left
        // at 640 and preview gets orientation 1.
        assertEquals("960x544@24 1200 hard:true mode:2", String.valueOf(engine.setOrientation(1)));
        assertEquals(960, publish.publishConfig.mEncodeWidth);
        assertEquals(640, cameraConfig().captureResolutionWidth);
        assertEquals(1, publish.previewConfig.mCaptureOrientation);

        engine.stopAndRecoverVideoEncode(true);
        assertTrue(publish.streamStopped);
        engine.stopEncodeVideo();
        assertNull(publish.publishing);
        // With no encode running, setOrientation gives null, and a repeat of the same orientation
        // does too.
        assertNull(engine.setOrientation(0));
        assertNull(engine.setOrientation(0));
        // updatePublishVideoConfig still builds a config with no encode running, and orientation 0
        // from above gives the portrait 544x960.
        assertEquals("544x960@24 1200 hard:true mode:2", String.valueOf(engine.updatePublishVideoConfig(false, false, 0, 2)));
    }

    @Test
    public void runningEncodeTakesRuntimeControls() {
        engine.startPreview(0, 1);
        engine.startEncodeVideo(false, false, 0, 1);
        // Read the count first so the assertion checks exactly one more request, whatever earlier
        // calls added.
        int iFrames = publish.iFrameRequests;
        assertEquals(0, engine.onRequestIFrame());
        assertEquals(iFrames + 1, publish.iFrameRequests);
        // Kind 1 is the bitrate in bits per second (600 kbps gives 600000) and kind 0 the frame
        // rate; kind 2 packs width into the high 16 bits and height into the low 16, so 368x640
        // gives 368 << 16 | 640.
        assertEquals(600000, engine.getPublishRuntimeInfo(1));
        // The engine multiplies the value by 1000 before it reaches the publisher: 800 becomes
        // 800000.
        engine.onDynamicBitrate(800);
        assertEquals(800000, publish.suggestedBitrate);
        assertEquals(15, engine.getPublishRuntimeInfo(0));
        assertEquals(368 << 16 | 640, engine.getPublishRuntimeInfo(2));
        assertEquals(0, engine.getPublishRuntimeInfo(3));
        engine.setPublisherPtsAdjustVal(40);
        assertEquals(40, publish.ptsDelta);
        Bitmap mark = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Float positions are cut down to ints, not rounded: 10.7 becomes 10 and 5.2 becomes 5.
        assertEquals(0, engine.setPubWatermark(10.7f, 5.2f, mark));
        assertSame(mark, publish.watermark);
        assertEquals(10, publish.watermarkX);
        assertEquals(5, publish.watermarkY);
        engine.setPubFaceBeautyLevel(0.5f);
        assertEquals(0.5f, publish.filter.beautyParam, 0f);
    }

    @Test
    public void capturesAttachedBeforeTheEncodeStartWithIt() {
        ThunderScreenCapture screen = new ThunderScreenCapture(null);
        engine.attachVideoCapture(screen);
        // With no encode running, setOrientation still turns the attached screen capture landscape
        // but returns null and starts nothing.
        assertNull(engine.setOrientation(1));
        assertTrue(screen.isLandscap());
        assertNull(publish.publishing);

        ExternalVideoSource source = new ExternalVideoSource();
        engine.attachVideoCapture(source);
        // The external source attached before the encode is what the encode starts from:
        // publishing is "live" and pushed frames reach it.
        engine.startEncodeVideo(false, false, 0, 1);
        assertEquals("live", publish.publishing);
        byte[] frame = new byte[6];
        source.pushVideoData(frame, 0, 2, 2, 0, 1L);
        // assertSame shows the pushed array itself arrives, not a copy.
        assertSame(frame, publish.lastOriginFrame);
        engine.stopEncodeVideo();
    }

    @Test
    public void attachedCapturesRestartTheEncodeFromTheirSource() {
        engine.startPreview(0, 1);
        engine.startEncodeVideo(false, false, 0, 1);
        ThunderScreenCapture screen = new ThunderScreenCapture(null);
        screen.setIslandScape(true);
        // Attaching a capture during an encode restarts it on that source: a landscape screen
        // capture gives a "screen" session 640 wide.
        engine.attachVideoCapture(screen);
        assertEquals("screen", publish.publishing);
        assertTrue(publish.screenSession);
        assertTrue(publish.screenLandscape);
        assertEquals(640, publish.publishConfig.mEncodeWidth);
        // The orientation reaches the attached screen capture too, bringing the encode back to
        // portrait 368.
        engine.setOrientation(0);
        assertFalse(screen.isLandscap());
        assertFalse(publish.screenLandscape);
        assertEquals(368, publish.publishConfig.mEncodeWidth);

        ExternalVideoSource source = new ExternalVideoSource();
        engine.attachVideoCapture(source);
        assertEquals("live", publish.publishing);
        assertTrue(publish.originDataCapture);
        byte[] frame = new byte[6];
        source.pushVideoData(frame, 0, 2, 2, 0, 1L);
        assertSame(frame, publish.lastOriginFrame);
        engine.stopEncodeVideo();
        assertFalse(publish.originDataCapture);
        assertFalse(publish.screenSession);
        // After stopEncodeVideo the source no longer feeds the publisher, so the last frame stays
        // the one pushed at 227.
        source.pushVideoData(new byte[6], 0, 2, 2, 0, 2L);
        assertSame(frame, publish.lastOriginFrame);
    }

    @Test
    public void defaultCameraTextureGoesThroughTheAppCallback() {
        ThunderDefaultCamera camera = api.getPublisher().getDefaluteCamera();
        // The app callback adds width to the texture id, so 5 with width 368 gives 373 when it is
        // used.
        camera.setCameraDataCallback((textureId, width, height) -> textureId + width);
        engine.startPreview(0, 1);
        // Before the camera is attached, the listener hands back the texture id unchanged.
        assertEquals(5, publish.textureListener.onTextureCallback(5, 368, 640));
        engine.attachVideoCapture(camera);
        assertEquals(373, publish.textureListener.onTextureCallback(5, 368, 640));
        camera.setCameraDataCallback(null);
        // A null app callback puts the listener back to passing the id through.
        assertEquals(5, publish.textureListener.onTextureCallback(5, 368, 640));
    }

    @Test
    public void remoteStreamPlaysOnTheViewOnceItArrives() {
        ThunderPlayerView view = new ThunderPlayerView(app);
        // An empty key is refused with -1 before anything is bound.
        assertEquals(-1, engine.startPlayVideoStream("", view, 2, 1, false));
        assertEquals(0, engine.startPlayVideoStream("k", view, 2, 1, true));
        YspVideoView video = view.getYspVideoView();
        assertEquals(1, view.getViewType());
        // Play start only prepares the view; stream id stays 0 until the stream arrives.
        assertEquals(0, video.streamId);
        // A stop for a key with no play entry gives -1 and leaves the "k" view alone.
        assertEquals(-1, engine.onVideoStreamStop("other", STREAM_ID));
        assertEquals(0, engine.onVideoStreamArrive("k", STREAM_ID));
        assertEquals(STREAM_ID, video.streamId);
        assertSame(YYVideoLibMgr.instance().getVideoInfoListener(), video.videoInfoCallback);

        // Here the update gives 1 yet keeps the same YspVideoView, and the scale mode stays the 2
        // given at play start.
        assertEquals(1, engine.updatePlayVideoStream("k", STREAM_ID, 1, false));
        assertSame(video, view.getYspVideoView());
        assertEquals(2, video.scaleMode);
        engine.setPlayVideoViewScaleMode(view, 3);
        assertEquals(3, video.scaleMode);
        assertTrue(engine.updatePlayVideoView("k", view, 0));
        assertEquals(0, video.scaleMode);
        // A view other than the one playing "k" is refused with false.
        assertFalse(engine.updatePlayVideoView("k", new ThunderPlayerView(app), 1));

        // Stopping the stream unbinds the view (stream id 0) and drops its info callback, but the
        // view stays until stopPlayVideoStream.
        assertEquals(0, engine.onVideoStreamStop("k", STREAM_ID));
        assertEquals(0, video.streamId);
        assertNull(video.videoInfoCallback);
        assertEquals(0, engine.stopPlayVideoStream("k"));
        assertNull(view.getYspVideoView());
        // A second stop finds no entry for "k" and gives -1.
        assertEquals(-1, engine.stopPlayVideoStream("k"));
    }

    @Test
    public void decodeChangesPrepareTheViewAgainAndAHardwareErrorEndsHardwareViews() {
        // With no stream playing on "k", the decode type change is refused.
        assertEquals(-1, engine.setDecodeType("k", 2));
        ThunderPlayerView view = playArrived();
        YspVideoView video = view.getYspVideoView();
        // Changing decode type on a playing stream builds a new YspVideoView and binds it to the
        // same stream again.
        assertEquals(1, engine.setDecodeType("k", 2));
        assertNotSame(video, view.getYspVideoView());
        assertEquals(STREAM_ID, view.getYspVideoView().streamId);

        assertEquals(0, engine.updatePlayVideoStream("k", STREAM_ID, 1, true));
        assertEquals(0, view.getViewType());
        assertEquals(STREAM_ID, view.getYspVideoView().streamId);

        // Reports a hardware decode error for this stream through the library's own info listener.
        YYVideoLibMgr.instance().getVideoInfoListener().onHardwareDecodeErrorNotify(0, STREAM_ID, 1);
        // After the error the update leaves the view type at 0 even though the earlier switch at
        // 287 already set it.
        assertEquals(0, engine.updatePlayVideoStream("k", STREAM_ID, 2, false));
        assertEquals(0, view.getViewType());
        assertEquals(0, engine.setDecodeType("k", 1));
    }

    @Test
    public void decodedFramesReachTheObserverOnlyWhileItsStreamPlays() {
        List<String> frames = new ArrayList<>();
        // The cast picks the IVideoDecodeObserver overload for the lambda.
        engine.setVideoFrameObserver("5", (IVideoDecodeObserver) (uid, width, height, data, length, renderTimeMs) ->
                frames.add(uid + ":" + width + "x" + height + ":" + length));
        assertTrue(engine.queryOnlyDecoded(5));
        assertFalse(engine.queryOnlyDecoded(6));
        VideoPlayer player = VideoPlayer.getInstance();
        // Rendered before play starts, at play (1040) and after stop (1080): only the middle one
        // reaches the observer.
        player.renderFrame(STREAM_ID, 5, 4, 2, new byte[12], 1000);
        playArrived();
        player.renderFrame(STREAM_ID, 5, 4, 2, new byte[12], 1040);
        engine.onVideoStreamStop("k", STREAM_ID);
        player.renderFrame(STREAM_ID, 5, 4, 2, new byte[12], 1080);
        assertEquals(Arrays.asList("5:4x2:12"), frames);

        engine.setVideoFrameObserver("5", null);
        // Removing the observer with null also clears the decoded-only flag for that uid.
        assertFalse(engine.queryOnlyDecoded(5));
    }

    @Test
    public void statsCarryTheRunningStreamsAndTheDeviceState() {
        // Battery temperature is given in tenths of a degree, so 315 shows as 31.5; level 40 of
        // scale 100 shows as 40.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
        app.sendStickyBroadcast(battery);
        // The sticky broadcast is delivered on the main looper, so it is drained before the engine
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        engine.startPreview(0, 1);
        engine.startEncodeVideo(false, false, 0, 1);
        // Anchor stats take fps, bitrate and resolution from the running encode, and the stream id
        // from the argument.
        assertEquals("streamId=9&fps=15&bitrate=600000&resolution=368x640&battery=40&temperature=31.5",
                engine.getAnchorHiidoStatInfo(9));

        VideoPlayer.getInstance().renderFrame(8, 3, 4, 2, new byte[12], 0);
        // Two frames 500 ms apart give an fps of 2; kind 2 packs 4x2 as 4 << 16 | 2, and kind 1
        // gives 0.
        VideoPlayer.getInstance().renderFrame(8, 3, 4, 2, new byte[12], 500);
        assertEquals(2, engine.getPlayRuntimeInfo(8, 0));
        assertEquals(4L << 16 | 2, engine.getPlayRuntimeInfo(8, 2));
        assertEquals(0, engine.getPlayRuntimeInfo(8, 1));
        engine.stopVideoEngine();
        // Sent after stopVideoEngine, so the engine no longer follows battery updates and still
        // reports 40 in the audience stats.
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 90));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("streamId=8&fps=2&resolution=4x2&battery=40&temperature=31.5", engine.getAudienceHiidoStatInfo(8));

        ShadowEngine.encodedFrames.clear();
        // With no engine callback set, encoded frames are dropped before the native call.
        publish.listener.onEncodeFrameData(new byte[3], 3, 1, 1, 0, VideoEncoderType.HARD_ENCODER_H265, 0, 0);
        assertTrue(ShadowEngine.encodedFrames.isEmpty());
        engine.setVideoEngineCallBack(42);
        // After the callback pointer is set to 42, a soft x264 frame reaches the native call with
        // encode type 1 and bHardware false.
        publish.listener.onEncodeFrameData(new byte[3], 3, 1, 1, 0, VideoEncoderType.SOFT_ENCODER_X264, 0, 0);
        assertEquals(Arrays.asList("42:3:1:false"), ShadowEngine.encodedFrames);
    }
}
