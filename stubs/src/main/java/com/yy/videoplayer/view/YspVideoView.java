package com.yy.videoplayer.view;

import android.content.Context;
import android.view.View;

import com.yy.videoplayer.VideoInfoListener;

/**
 * Stand-in for the video player library's video view (not served), one per decode type. It draws
 * nothing: it keeps its decode type, linked stream, scale mode and video-info callback.
 */
public class YspVideoView extends View {
    private final int mViewType;
    public long streamId;
    public int scaleMode = -1;
    public VideoInfoListener videoInfoCallback;

    public YspVideoView(Context context, int viewType) {
        super(context);
        mViewType = viewType;
    }

    public int getViewType() {
        return mViewType;
    }

    public void linkToStream(long id) {
        streamId = id;
    }

    /** 0 means no stream; an id other than the linked one changes nothing. */
    public void unLinkFromStream(long id) {
        if (streamId == id) {
            streamId = 0;
        }
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public void setVideoInfoCallback(VideoInfoListener listener) {
        videoInfoCallback = listener;
    }
}
