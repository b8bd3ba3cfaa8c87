package com.yy.videoplayer.render;

/**
 * Stand-in for the video player library's render notice (not served), which the SDK hands on to
 * its native engine.
 */
public class VideoRenderNotify {
}
