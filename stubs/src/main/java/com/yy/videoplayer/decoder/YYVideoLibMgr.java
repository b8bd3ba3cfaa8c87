package com.yy.videoplayer.decoder;

import android.content.Context;

import com.yy.videoplayer.VideoInfoListener;

/**
 * Stand-in for the video player library's manager (not served): it keeps the app context that init is
 * given, the video-info listener and the GL-clear flag.
 */
public class YYVideoLibMgr {
    private static final YYVideoLibMgr sInstance = new YYVideoLibMgr();
    private Context mAppContext;
    private VideoInfoListener mVideoInfoListener;
    public boolean useClear;

    public static YYVideoLibMgr instance() {
        return sInstance;
    }

    public void init(Context context, String appVersion, String appName, String osVersion, String model,
            String extra) {
        mAppContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public void setVideoInfoListener(VideoInfoListener listener) {
        mVideoInfoListener = listener;
    }

    public VideoInfoListener getVideoInfoListener() {
        return mVideoInfoListener;
    }

    public void setUseClear(boolean clear) {
        useClear = clear;
    }
}
