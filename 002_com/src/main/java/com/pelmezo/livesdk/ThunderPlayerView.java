package com.pelmezo.livesdk;

import android.content.Context;
import android.widget.FrameLayout;

import com.pelmezo.livesdk.log.ThunderLog;
import com.yy.videoplayer.view.YspVideoView;

/**
 * The view an app hands in to play a remote stream. prepareView puts the player's video view for
 * a decode type into it and unPrepareView takes it out; links and the scale mode go to that video
 * view while it is there, and a view prepared again keeps the stream linked.
 */
public class ThunderPlayerView extends FrameLayout {
    /**
     * The hex hash code is part of the tag, so log lines from several views can be told apart.
     */
    private final String TAG = "ThunderPlayerView " + Integer.toHexString(this.hashCode());
    private YspVideoView mVideoView;
    /**
     * A value of 0 means not linked.
     */
    private long mStreamId = 0;

    public ThunderPlayerView(Context context) {
        super(context);
    }

    public void prepareView(int decodeType) {
        unPrepareView();
        mVideoView = new YspVideoView(getContext(), decodeType);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (mStreamId != 0) {
            mVideoView.linkToStream(mStreamId);
        }
        ThunderLog.release("yvideo-Java", TAG + " prepareView " + decodeType);
    }

    public void unPrepareView() {
        if (mVideoView != null) {
            removeView(mVideoView);
            mVideoView = null;
        }
    }

    /**
     * The prepared video view's decode type, or -1 when none is prepared.
     */
    public int getViewType() {
        return mVideoView == null ? -1 : mVideoView.getViewType();
    }

    public YspVideoView getYspVideoView() {
        return mVideoView;
    }

    public void linkToStream(long streamId) {
        synchronized (this) {
            if (mVideoView != null) {
                mVideoView.linkToStream(streamId);
            }
            mStreamId = streamId;
        }
        ThunderLog.release("yvideo-Java", TAG + " linkToStream " + streamId);
    }

    public void unLinkFromStream(long streamId) {
        synchronized (this) {
            if (mVideoView != null) {
                mVideoView.unLinkFromStream(streamId);
            }
            mStreamId = 0;
        }
        ThunderLog.release("yvideo-Java", TAG + " unLinkFromStream " + streamId);
    }

    public void unLinkFromStream() {
        if (mVideoView != null) {
            mVideoView.unLinkFromStream(mStreamId);
        }
        mStreamId = 0;
        ThunderLog.release("yvideo-Java", TAG + " unLinkFromStream() ");
    }

    /**
     * True when a prepared video view took the mode.
     */
    public boolean setScaleMode(int mode) {
        if (mVideoView == null) {
            return false;
        }
        mVideoView.setScaleMode(mode);
        return true;
    }
}
