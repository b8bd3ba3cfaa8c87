package com.yy.mediaframework;

import android.content.Context;

/**
 * Stand-in for the media framework's entry point (not served): it keeps what initVideoLib is given.
 */
public class VideoLibAPI {
    private static final VideoLibAPI sInstance = new VideoLibAPI();
    private long mAppId;
    private long mSceneId;
    private Context mAppContext;

    public static VideoLibAPI instance() {
        return sInstance;
    }

    public void initVideoLib(long appId, long sceneId, Context context) {
        mAppId = appId;
        mSceneId = sceneId;
        mAppContext = context.getApplicationContext();
    }
}
