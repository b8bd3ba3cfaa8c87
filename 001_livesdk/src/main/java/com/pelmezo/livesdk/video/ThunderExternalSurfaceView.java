/*
 * Drives a YMFPlayerAPI player so that it renders remote video streams onto an Android Surface
 * supplied by the caller instead of a view it owns. The caller must hand the surface in through
 * createExternalSurface before most player calls take effect; until then linking, scale, mirror,
 * layout, screenshot and frame clearing skip the player or return -1. Scale mode, mirror mode and
 * layout are cached in fields and forwarded with the surface and a seat index, and the
 * single-stream overloads pass seat -1. After release() drops the player, every guarded call
 * becomes a no-op. Several methods lock on this so that a player call and its field updates happen
 * together.
 */
package com.pelmezo.livesdk.video;

import android.graphics.Bitmap;
import android.view.Surface;
import android.view.ViewGroup;

import com.pelmezo.livesdk.log.ThunderLog;
import com.yy.mediaframework.Constant;
import com.yy.mediaframework.YYVideoSDK;
import com.yy.videoplayer.YMFPlayerAPI;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.view.YMFLayoutParams;
import com.yy.videoplayer.view.YMFVideoPosition;

public class ThunderExternalSurfaceView implements ThunderVideoPlayer {
    /**
     * The hex identity hash tells log lines from several instances apart.
     */
    private final String TAG = "ThunderPlayerView " + Integer.toHexString(this.hashCode());
    private YMFLayoutParams mYMFLayoutParams;
    /**
     * Zero means no linked stream, which isViewLinkedToStream relies on; only the one-argument
     * link and unlink methods change it, and the seat-based overloads leave it alone.
     */
    private long mStreamId = 0;
    private YMFPlayerAPI mYMFPlayerInstance = null;
    private VideoConstant.ScaleMode mScaleMode = VideoConstant.ScaleMode.AspectFit;
    private Surface mExternalSurface;
    private VideoConstant.MirrorMode mMirrorMode = VideoConstant.MirrorMode.Disabled;

    /**
     * The player exists from construction, but the surface stays null until createExternalSurface.
     */
    public ThunderExternalSurfaceView() {
        mYMFPlayerInstance =
                YMFPlayerAPI.newInstance();
    }

    public boolean isViewLinkedToStream() {
        return (mStreamId != 0);
    }

    public Surface getExternalSurface() {
        return mExternalSurface;
    }

    /**
     * The surface is stored before the player is notified, so later link and layout calls use it;
     * a stream already recorded in mStreamId is not relinked here.
     */
    public void createExternalSurface(Surface surface) {
        mExternalSurface = surface;
        if (mYMFPlayerInstance != null) {
            mYMFPlayerInstance.onExternalSurfaceCreated(surface);
        }

    }

    /**
     * mExternalSurface is not replaced here, so later calls keep using the surface given to
     * createExternalSurface.
     */
    public void changeExternalSurface(Surface surface, int width, int height) {
        if (mYMFPlayerInstance != null) {
            mYMFPlayerInstance.onExternalSurfaceChanged(surface, width, height);
        }

    }


    /**
     * mExternalSurface is left as is, so guarded calls made after this still pass that surface to
     * the player.
     */
    public void destoryExternalSurface(Surface surface) {
        if (mYMFPlayerInstance != null) {
            mYMFPlayerInstance.onExternalSurfaceDestroyed(surface);
        }
    }

    /**
     * Links with seat -1 and records the id even when no surface or player is present, so
     * isViewLinkedToStream reports true either way; the lock keeps the player call and the field
     * update together.
     */
    public void linkToStream(long stream_id) {
        synchronized (this) {
            if (mYMFPlayerInstance != null && mExternalSurface != null) {
                mYMFPlayerInstance.linkStream(mExternalSurface, stream_id, -1);
            }
            mStreamId = stream_id;
        }
        ThunderLog.release("yvideo-Java",
                TAG + " linkToStream " + stream_id);
    }

    /**
     * Returns -1 for a zero stream id, a negative seat or a missing surface, 0 once the player is
     * released, and otherwise the player's own result; mStreamId is not updated.
     */
    @Override
    public int linkToStream(long streamId, int seat_id) {
        ThunderLog.release("yvideo-Java",
                TAG + " linkToStream mExternalSurface " + mExternalSurface + " linkToStream " + streamId +
                        " videoIndex " + seat_id);
        if (streamId == 0)
            return -1;
        if (seat_id < 0)
            return -1;
        if (mExternalSurface == null) {
            return -1;
        }
        if (mYMFPlayerInstance != null) {
            return mYMFPlayerInstance.linkStream(mExternalSurface, streamId, seat_id);
        }
        return 0;
    }

    /**
     * Uses the same checks and return values as the seat-based linkToStream, and also leaves
     * mStreamId untouched.
     */
    @Override
    public int unLinkFromStream(long streamId, int seat_id) {
        ThunderLog.release("yvideo-Java",
                TAG + " unLinkFromStream mUniformView " + mExternalSurface + " linkToStream " + streamId +
                        " videoIndex " + seat_id);
        if (streamId == 0)
            return -1;
        if (seat_id < 0)
            return -1;
        if (mExternalSurface == null) {
            return -1;
        }
        if (mYMFPlayerInstance != null) {
            return mYMFPlayerInstance.unLinkStream(mExternalSurface, streamId, seat_id);
        }
        return 0;
    }


    /**
     * Resets mStreamId to 0 even when stream_id differs from the linked id.
     */
    public void unLinkFromStream(long stream_id) {
        synchronized (this) {
            if (mYMFPlayerInstance != null && mExternalSurface != null) {
                mYMFPlayerInstance.unLinkStream(mExternalSurface, stream_id, -1);
            }
            mStreamId = 0;
        }
        ThunderLog.release("yvideo-Java",
                TAG + " unLinkFromStream " + stream_id);
    }

    /**
     * Unlinks whatever id is stored, passing 0 to the player if nothing was linked; unlike the
     * overload above, it takes no lock.
     */
    public void unLinkFromStream() {
        if ((mYMFPlayerInstance != null && mExternalSurface != null)) {
            mYMFPlayerInstance.unLinkStream(mExternalSurface, mStreamId, -1);
        }
        mStreamId = 0;
        ThunderLog.release("yvideo-Java",
                TAG + " unLinkFromStream() ");
    }

    /**
     * The mode is cached even without a surface; isSuccess is never set, so every path returns
     * false.
     */
    public boolean setScaleMode(int mode) {
        boolean isSuccess = false;
        mScaleMode = scaleModeConvert(mode);
        if (mYMFPlayerInstance != null && mExternalSurface != null) {
            mYMFPlayerInstance.setScaleMode(mExternalSurface, mScaleMode, -1);
        }
        return isSuccess;
    }

    /**
     * Input 2, for example, becomes ClipToBounds through scaleModeConvert and is applied to the
     * given seat; the result is false on every path.
     */
    @Override
    public boolean setScaleMode(int seatId, int mode) {
        boolean isSuccess = false;
        synchronized (this) {
            mScaleMode = scaleModeConvert(mode);
            if (mYMFPlayerInstance != null && mExternalSurface != null) {
                mYMFPlayerInstance
                        .setScaleMode(mExternalSurface, mScaleMode, seatId);
            }
        }
        return isSuccess;
    }

    /**
     * 1 maps to Enabled; any other value except 0 logs a warning and falls back to Disabled.
     */
    @Override
    public void setMirrorMode(int seatId, final int renderMirror) {
        mMirrorMode = mirrorModeConvert(renderMirror);
        if (mYMFPlayerInstance != null && mExternalSurface != null) {
            mYMFPlayerInstance.setMirrorMode(mExternalSurface, mMirrorMode, seatId);

        }
    }

    /**
     * Returns null when there is no player or no surface.
     */
    @Override
    public Bitmap getVideoScreenshot(int seatId) {
        synchronized (this) {
            if (mYMFPlayerInstance != null && mExternalSurface != null) {

                return mYMFPlayerInstance.getVideoScreenshot(mExternalSurface, seatId);
            }
        }
        return null;
    }

    /**
     * 0 passes true to setLastFrameRenderBlack and any other value passes false; the surface is
     * not checked here and may be null, and -1 comes back only after release.
     */
    @Override
    public int setRemoteVideoStreamLastFrameMode(int lastFrameMode) {
        if (mYMFPlayerInstance == null) {
            return -1;
        }
        if (lastFrameMode == 0) {
            mYMFPlayerInstance.setLastFrameRenderBlack(mExternalSurface, true);

        } else {
            mYMFPlayerInstance.setLastFrameRenderBlack(mExternalSurface, false);

        }
        return 0;
    }

    /**
     * The layout is cached even when no surface exists yet.
     */
    @Override
    public void updateMultiViewLayout(YMFLayoutParams ymfLayoutParams) {
        mYMFLayoutParams = ymfLayoutParams;
        if (mYMFPlayerInstance != null && mExternalSurface != null) {
            mYMFPlayerInstance.setViewLayout(mExternalSurface, ymfLayoutParams);
        }
    }

    /**
     * The constructor is the only place a player is created, so this cannot be undone; afterwards
     * the seat-based link calls return 0 without doing anything.
     */
    public void release() {
        mYMFLayoutParams = null;
        if (mYMFPlayerInstance != null) {
            mYMFPlayerInstance.release();
            mYMFPlayerInstance = null;
        }
    }

    @Override
    public void clearLastFrame() {
        if (mYMFPlayerInstance != null && mExternalSurface != null) {
            mYMFPlayerInstance.releaseRenderImage(mExternalSurface);
        }
    }


    /**
     * With null params, a one-slot layout is built and the lianmai mode argument is ignored;
     * otherwise the mode is first set on the process-wide YYVideoSDK instance and the layout is
     * then applied under the lock.
     */
    @Override
    public void enterMultiVideoViewMode(YMFLayoutParams multiVideoViewParams,
            Constant.MultiLianmaiMode lianmaiMode) {
        if (ThunderLog.isInfoValid()) {
            ThunderLog.info(TAG,
                    "enterMultiVideoViewMode " + "multiVideoViewParams = [" + multiVideoViewParams +
                            "], lianmaiMode=" + lianmaiMode);
        }
        if (multiVideoViewParams == null) {
            // no layout given: a single full-size, wrap-content position
            multiVideoViewParams = new YMFLayoutParams(1);
            YMFVideoPosition ymfVideoPosition = new YMFVideoPosition();
            ymfVideoPosition.mIndex = 0;
            ymfVideoPosition.mX = 0;
            ymfVideoPosition.mY = 0;
            ymfVideoPosition.mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            ymfVideoPosition.mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            multiVideoViewParams.mDrawPosition[0] = ymfVideoPosition;
            setUseMultiVideoView(multiVideoViewParams);
        } else {
            synchronized (this) {
                YYVideoSDK.getInstance().setMultiVideoLianmaiMode(lianmaiMode);
                setUseMultiVideoView(multiVideoViewParams);
            }
        }
    }

    /**
     * Passing a null layout clears the multi-view layout, and the global lianmai mode returns to
     * NormalMode.
     */
    @Override
    public void leaveMultiVideoViewMode() {
        if (ThunderLog.isInfoValid()) {
            ThunderLog.info(TAG, "leaveMultiVideoViewMode ");
        }
        synchronized (this) {
            setUseMultiVideoView(null);
            YYVideoSDK.getInstance().setMultiVideoLianmaiMode(Constant.MultiLianmaiMode.NormalMode);
        }
    }


    /**
     * The field is assigned before forwarding, so a layout given while no surface exists is still
     * kept in mYMFLayoutParams.
     */
    private void setUseMultiVideoView(YMFLayoutParams multiVideoViewParams) {
        if (ThunderLog.isInfoValid()) {
            ThunderLog.info(TAG, "setUseMultiVideoView");
        }
        mYMFLayoutParams = multiVideoViewParams;
        if (mYMFPlayerInstance != null && mExternalSurface != null) {
            mYMFPlayerInstance.setViewLayout(mExternalSurface, mYMFLayoutParams);
        }
    }

    /**
     * 交换视图上的视频
     *
     * @param oldStreamId 老的视频流ID
     * @param newStreamId 新的视频流ID
     */
    @Override
    public int switchDualVideoView(long oldStreamId, long newStreamId, int videoIndex) {
        // Either id being zero or a missing surface gives -1, and so does a released player.
        if (oldStreamId == 0 || newStreamId == 0 || mExternalSurface == null) {
            return -1;
        }
        if (mYMFPlayerInstance != null && mExternalSurface != null) {
            return mYMFPlayerInstance
                    .switchDualVideoView(mExternalSurface, oldStreamId, newStreamId, videoIndex);
        }
        return -1;

    }

    /**
     * Mapping: 0 FillParent, 1 AspectFit, 2 ClipToBounds, 3 Original; any other value, such as 7,
     * logs a warning and yields AspectFit.
     */
    protected VideoConstant.ScaleMode scaleModeConvert(int scaleMode) {
        VideoConstant.ScaleMode mode = VideoConstant.ScaleMode.AspectFit;

        switch (scaleMode) {
            case 0:
                mode = VideoConstant.ScaleMode.FillParent;
                break;
            case 1:
                mode = VideoConstant.ScaleMode.AspectFit;
                break;
            case 2:
                mode = VideoConstant.ScaleMode.ClipToBounds;
                break;
            case 3:
                mode = VideoConstant.ScaleMode.Original;
                break;
            default:
                ThunderLog.warn("yvideo-Java", "invalid scale mode %d", scaleMode);
                break;
        }

        return mode;

    }

    /**
     * 0 gives Disabled and 1 gives Enabled; any other value logs a warning and yields Disabled.
     */
    protected VideoConstant.MirrorMode mirrorModeConvert(int renderMirror) {
        VideoConstant.MirrorMode mode = VideoConstant.MirrorMode.Disabled;

        switch (renderMirror) {
            case 0:
                mode = VideoConstant.MirrorMode.Disabled;
                break;
            case 1:
                mode = VideoConstant.MirrorMode.Enabled;
                break;
            default:
                ThunderLog.warn("yvideo-Java", "invalid mirror mode %d", renderMirror);
                break;
        }

        return mode;
    }
}
