package com.yy.videoplayer;

import com.yy.videoplayer.decoder.YYVideoLibMgr;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video player library's player (not served). Nothing is decoded here:
 * {@link #renderFrame} stands in for a frame the native decoder gives. It keeps each stream's size
 * and recent frame times, answers from them, and tells the manager's video-info listener of each
 * frame and size change.
 */
public class VideoPlayer {
    public enum VideoPlayerInfoEnum {
        FRAME, RESOLUTION
    }

    private static final VideoPlayer sInstance = new VideoPlayer();
    private final Map<Long, int[]> mSizes = new HashMap<>();
    private final Map<Long, ArrayDeque<Long>> mFrameTimes = new HashMap<>();

    public static VideoPlayer getInstance() {
        return sInstance;
    }

    public synchronized void renderFrame(long streamId, long uid, int width, int height, byte[] data, long renderTimeMs) {
        ArrayDeque<Long> times = mFrameTimes.computeIfAbsent(streamId, id -> new ArrayDeque<>());
        times.addLast(renderTimeMs);
        while (times.peekFirst() <= renderTimeMs - 1000) {
            times.removeFirst();
        }
        int[] size = mSizes.get(streamId);
        VideoInfoListener listener = YYVideoLibMgr.instance().getVideoInfoListener();
        if (size == null || size[0] != width || size[1] != height) {
            mSizes.put(streamId, new int[] {width, height});
            if (listener != null) {
                listener.onUpdateVideoSizeChanged(streamId, width, height);
            }
        }
        if (listener != null) {
            listener.onDecodedFrameData(uid, width, height, data, data.length, renderTimeMs);
        }
    }

    /** Frames in the last second, or width << 16 | height; 0 for a stream with no frame. */
    public synchronized long getPlayerInfo(long streamId, VideoPlayerInfoEnum info) {
        int[] size = mSizes.get(streamId);
        if (size == null) {
            return 0;
        }
        return info == VideoPlayerInfoEnum.FRAME ? mFrameTimes.get(streamId).size() : (long) size[0] << 16 | size[1];
    }
}
