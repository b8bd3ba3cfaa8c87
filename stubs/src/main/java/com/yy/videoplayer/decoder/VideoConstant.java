package com.yy.videoplayer.decoder;

/**
 * Stand-in for the video player library's constants (not served).
 */
public class VideoConstant {
    public enum ScaleMode {
        FillParent, AspectFit, ClipToBounds, Original
    }

    public enum MirrorMode {
        Disabled, Enabled
    }
}
