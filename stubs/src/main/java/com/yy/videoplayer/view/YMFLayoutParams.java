package com.yy.videoplayer.view;

/**
 * Stand-in for the video player library's multi-view layout (not served): one position a seat.
 */
public class YMFLayoutParams {
    public YMFVideoPosition[] mDrawPosition;

    public YMFLayoutParams(int count) {
        mDrawPosition = new YMFVideoPosition[count];
    }
}
