package com.pelmezo.livesdk;

/**
 * A capture whose raw frames the app pushes itself. They reach the publisher that startCapture
 * gave, and are dropped while the capture is stopped.
 */
public class ExternalVideoSource extends ThunderVideoCapture {
    private ThunderPublisher.IVideoPublisher mPublisher;

    @Override
    public synchronized void startCapture(ThunderPublisher.IVideoPublisher publisher) {
        mPublisher = publisher;
    }

    @Override
    public synchronized void stopCapture() {
        mPublisher = null;
    }

    public synchronized void pushVideoData(byte[] data, int format, int width, int height, int rotation, long timestamp) {
        if (mPublisher != null) {
            mPublisher.pushVideoData(data, format, width, height, rotation, timestamp);
        }
    }
}
