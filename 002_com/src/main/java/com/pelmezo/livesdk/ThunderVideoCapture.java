package com.pelmezo.livesdk;

/**
 * The base of the video sources a publish can use. Each capture overrides what it has: a config,
 * or starting and stopping the frames it hands to the publisher.
 */
public class ThunderVideoCapture {
    public Object getCaptureConfig() {
        return null;
    }

    public void startCapture(ThunderPublisher.IVideoPublisher publisher) {
    }

    public void stopCapture() {
    }
}
