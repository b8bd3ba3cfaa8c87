/*
 * Drives ThunderExternalSurfaceView against the YMFPlayerAPI instance read from its private field,
 * and inspects the SurfaceState the player keeps for each surface. That state covers seats from
 * index to stream id, scale and mirror modes, the last-frame flag and the layout. The first test
 * covers links on numbered seats, the second single-stream links, multi-view layouts and release.
 */
package com.pelmezo.livesdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.yy.mediaframework.Constant;
import com.yy.videoplayer.YMFPlayerAPI;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.view.YMFLayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThunderExternalSurfaceViewTest {
    private final ThunderExternalSurfaceView view = new ThunderExternalSurfaceView();
    private final YMFPlayerAPI player = ReflectionHelpers.getField(view, "mYMFPlayerInstance");
    private final Surface surface = new Surface(new SurfaceTexture(0));

    @Test
    public void seatsModesScreenshotAndSwitchOnASurface() {
        // Before any surface exists, a seat link fails with -1 and there is no screenshot.
        assertEquals(-1, view.linkToStream(5L, 0));
        assertNull(view.getVideoScreenshot(0));
        view.createExternalSurface(surface);
        view.changeExternalSurface(surface, 64, 32);
        YMFPlayerAPI.SurfaceState state = player.surfaces.get(surface);

        // Stream id 0 and seat -1 are refused. Linking 5 to seat 0 and 6 to seat 1 and then
        // switching swaps them.
        assertEquals(-1, view.linkToStream(0L, 0));
        assertEquals(-1, view.linkToStream(5L, -1));
        assertEquals(0, view.linkToStream(5L, 0));
        assertEquals(0, view.linkToStream(6L, 1));
        assertEquals(0, view.switchDualVideoView(5L, 6L, 0));
        assertEquals(Map.of(0, 6L, 1, 5L), state.seats);
        assertEquals(-1, view.switchDualVideoView(0L, 6L, 0));
        // An unlink needs the stream to be on the named seat. 6 now sits on seat 0, so unlinking
        // it from seat 1 fails, while 5 on seat 1 comes off.
        assertEquals(-1, view.unLinkFromStream(6L, 1));
        assertEquals(-1, view.unLinkFromStream(5L, -1));
        assertEquals(0, view.unLinkFromStream(5L, 1));
        assertEquals(Map.of(0, 6L), state.seats);

        // The first argument is the key and the second the code: scale 0 gives FillParent and 9
        // AspectFit, mirror 1 gives Enabled and 7 Disabled.
        view.setScaleMode(1, 0);
        view.setScaleMode(2, 9);
        view.setMirrorMode(1, 1);
        view.setMirrorMode(2, 7);
        assertEquals(Map.of(1, VideoConstant.ScaleMode.FillParent, 2, VideoConstant.ScaleMode.AspectFit), state.scaleModes);
        assertEquals(Map.of(1, VideoConstant.MirrorMode.Enabled, 2, VideoConstant.MirrorMode.Disabled), state.mirrorModes);

        // Mode 0 makes the last frame render black, and 1 turns that off.
        assertEquals(0, view.setRemoteVideoStreamLastFrameMode(0));
        assertTrue(state.lastFrameRenderBlack);
        view.setRemoteVideoStreamLastFrameMode(1);
        assertFalse(state.lastFrameRenderBlack);

        // The screenshot has the size given to changeExternalSurface, 64 by 32.
        Bitmap shot = view.getVideoScreenshot(0);
        assertEquals(64, shot.getWidth());
        assertEquals(32, shot.getHeight());
    }

    @Test
    public void singleStreamLinkMultiViewLayoutAndRelease() {
        // Linking before any surface exists still marks the view as linked.
        view.linkToStream(7L);
        assertTrue(view.isViewLinkedToStream());
        view.createExternalSurface(surface);
        YMFPlayerAPI.SurfaceState state = player.surfaces.get(surface);
        view.linkToStream(7L);
        view.setScaleMode(3);
        // Single-stream calls use seat -1.
        assertEquals(Map.of(-1, 7L), state.seats);
        assertEquals(Map.of(-1, VideoConstant.ScaleMode.Original), state.scaleModes);

        // A null layout becomes a one-seat layout with draw width -2. A given layout is stored,
        // and leaving the mode clears it.
        view.enterMultiVideoViewMode(null, Constant.MultiLianmaiMode.NormalMode);
        assertEquals(1, state.layout.mDrawPosition.length);
        assertEquals(-2, state.layout.mDrawPosition[0].mWidth);
        YMFLayoutParams twoSeats = new YMFLayoutParams(2);
        view.enterMultiVideoViewMode(twoSeats, Constant.MultiLianmaiMode.NormalMode);
        assertEquals(twoSeats, state.layout);
        view.leaveMultiVideoViewMode();
        assertNull(state.layout);

        view.unLinkFromStream();
        assertFalse(view.isViewLinkedToStream());
        assertTrue(state.seats.isEmpty());

        // After release the player holds no surfaces. A seat link then returns 0, but setting the
        // last-frame mode returns -1.
        view.release();
        assertTrue(player.surfaces.isEmpty());
        assertEquals(0, view.linkToStream(5L, 0));
        assertEquals(-1, view.setRemoteVideoStreamLastFrameMode(0));
    }
}
