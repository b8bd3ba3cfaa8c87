package com.yy.mediaframework;

/**
 * Stand-in for the media framework's global settings (not served): it keeps the multi-view mode.
 */
public class YYVideoSDK {
    private static final YYVideoSDK sInstance = new YYVideoSDK();
    private Constant.MultiLianmaiMode mMultiVideoLianmaiMode = Constant.MultiLianmaiMode.NormalMode;

    public static YYVideoSDK getInstance() {
        return sInstance;
    }

    public void setMultiVideoLianmaiMode(Constant.MultiLianmaiMode mode) {
        mMultiVideoLianmaiMode = mode;
    }
}
