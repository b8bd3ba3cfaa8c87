package com.pelmezo.livesdk.video;

/**
 * Gets the decoded frames of one remote user's video while the stream plays.
 */
public interface IVideoDecodeObserver {
    void onVideoDecodeFrame(String uid, int width, int height, byte[] data, int length, long renderTimeMs);
}
