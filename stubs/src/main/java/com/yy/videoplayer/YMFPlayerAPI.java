package com.yy.videoplayer;

import android.graphics.Bitmap;
import android.view.Surface;

import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.view.YMFLayoutParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video player library's renderer onto external surfaces (not served). It draws
 * nothing: per surface it keeps what it is told and answers from that.
 */
public class YMFPlayerAPI {
    /** What the renderer knows of one surface; seat -1 is the surface's single-stream seat. */
    public static class SurfaceState {
        public int width;
        public int height;
        public final Map<Integer, Long> seats = new HashMap<>();
        public final Map<Integer, VideoConstant.ScaleMode> scaleModes = new HashMap<>();
        public final Map<Integer, VideoConstant.MirrorMode> mirrorModes = new HashMap<>();
        public YMFLayoutParams layout;
        public boolean lastFrameRenderBlack;
    }

    public final Map<Surface, SurfaceState> surfaces = new HashMap<>();

    public static YMFPlayerAPI newInstance() {
        return new YMFPlayerAPI();
    }

    public void onExternalSurfaceCreated(Surface surface) {
        surfaces.put(surface, new SurfaceState());
    }

    public void onExternalSurfaceChanged(Surface surface, int width, int height) {
        SurfaceState state = surfaces.get(surface);
        if (state != null) {
            state.width = width;
            state.height = height;
        }
    }

    public void onExternalSurfaceDestroyed(Surface surface) {
        surfaces.remove(surface);
    }

    public int linkStream(Surface surface, long streamId, int seat) {
        SurfaceState state = surfaces.get(surface);
        if (state == null) {
            return -1;
        }
        state.seats.put(seat, streamId);
        return 0;
    }

    /** -1 unless the stream is the one on that seat. */
    public int unLinkStream(Surface surface, long streamId, int seat) {
        SurfaceState state = surfaces.get(surface);
        if (state == null || !Long.valueOf(streamId).equals(state.seats.get(seat))) {
            return -1;
        }
        state.seats.remove(seat);
        return 0;
    }

    /** Puts the new stream on the old one's seat, and the old one where the new one was, if anywhere. */
    public int switchDualVideoView(Surface surface, long oldStreamId, long newStreamId, int videoIndex) {
        SurfaceState state = surfaces.get(surface);
        if (state == null) {
            return -1;
        }
        Integer oldSeat = null;
        Integer newSeat = null;
        for (Map.Entry<Integer, Long> seat : state.seats.entrySet()) {
            if (seat.getValue() == oldStreamId) {
                oldSeat = seat.getKey();
            } else if (seat.getValue() == newStreamId) {
                newSeat = seat.getKey();
            }
        }
        if (oldSeat == null) {
            return -1;
        }
        state.seats.put(oldSeat, newStreamId);
        if (newSeat != null) {
            state.seats.put(newSeat, oldStreamId);
        }
        return 0;
    }

    public void setScaleMode(Surface surface, VideoConstant.ScaleMode mode, int seat) {
        SurfaceState state = surfaces.get(surface);
        if (state != null) {
            state.scaleModes.put(seat, mode);
        }
    }

    public void setMirrorMode(Surface surface, VideoConstant.MirrorMode mode, int seat) {
        SurfaceState state = surfaces.get(surface);
        if (state != null) {
            state.mirrorModes.put(seat, mode);
        }
    }

    public void setViewLayout(Surface surface, YMFLayoutParams layout) {
        SurfaceState state = surfaces.get(surface);
        if (state != null) {
            state.layout = layout;
        }
    }

    public void setLastFrameRenderBlack(Surface surface, boolean black) {
        SurfaceState state = surfaces.get(surface);
        if (state != null) {
            state.lastFrameRenderBlack = black;
        }
    }

    /** Nothing is drawn here, so there is no image to release. */
    public void releaseRenderImage(Surface surface) {
    }

    /** A blank image of the surface's last size; null before a size is known. */
    public Bitmap getVideoScreenshot(Surface surface, int seat) {
        SurfaceState state = surfaces.get(surface);
        if (state == null || state.width <= 0 || state.height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(state.width, state.height, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        surfaces.clear();
    }
}
