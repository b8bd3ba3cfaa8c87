/*
 * Forwards every callback of the player library's VideoInfoListener unchanged to the
 * ThunderVideoEngineImp given at construction. Render, first-frame, size-change, decode-error and
 * decoded-frame notices therefore reach the engine on whatever thread the player calls from, and
 * the Context argument is not kept.
 */
package com.pelmezo.livesdk.video;

import android.content.Context;

import com.yy.videoplayer.VideoInfoListener;
import com.yy.videoplayer.render.VideoRenderNotify;

import java.util.ArrayList;

/**
 * The player library's video-info listener: it hands each notice on to the video engine.
 */
public class ThunderVideoPlayListener implements VideoInfoListener {
    private final ThunderVideoEngineImp mEngine;

    public ThunderVideoPlayListener(Context context, ThunderVideoEngineImp engine) {
        mEngine = engine;
    }

    @Override
    public void onVideoRenderNotify(ArrayList<VideoRenderNotify> notifications) {
        // The same list object is handed on without a copy, so the engine sees exactly what the
        // player put in it.
        mEngine.onVideoRenderNotify(notifications);
    }

    @Override
    public void onHardwareDecodeErrorNotify(long userGroupId, long streamId, int errorType) {
        mEngine.onHardwareDecodeErrorNotify(userGroupId, streamId, errorType);
    }

    @Override
    public void onFirstFrameRenderNotify(long userGroupId, long streamId, long currentSystemMilliSecond,
            long firstFrameToRenderInMilliSec, int eatenFrames) {
        mEngine.onFirstFrameRenderNotify(userGroupId, streamId, currentSystemMilliSecond,
                firstFrameToRenderInMilliSec, eatenFrames);
    }

    @Override
    public void onUpdateVideoSizeChanged(long streamId, int width, int height) {
        mEngine.onUpdateVideoSizeChanged(streamId, width, height);
    }

    @Override
    public void onDecodedFrameData(long uid, int width, int height, byte[] data, int length, long renderTimeMs) {
        mEngine.onDecodedFrameData(uid, width, height, data, length, renderTimeMs);
    }
}
