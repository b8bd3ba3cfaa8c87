package com.yy.videoplayer.decoder;

import android.content.Context;

/**
 * Stand-in for the video player library's manager (not served): it keeps the app context that init is
 * given.
 */
public class YYVideoLibMgr {
    private static final YYVideoLibMgr sInstance = new YYVideoLibMgr();
    private Context mAppContext;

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
}
