package com.yy.videoplayer.view;

/**
 * Stand-in for the video player library's seat position in a multi-view layout (not served).
 */
public class YMFVideoPosition {
    public int mIndex;
    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;
}
