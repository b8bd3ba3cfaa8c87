package com.pelmezo.livesdk;

import android.media.projection.MediaProjection;

/**
 * Captures the screen through the MediaProjection an app was granted, in portrait or landscape.
 */
public class ThunderScreenCapture extends ThunderVideoCapture {
    private final MediaProjection mMediaProjection;
    private boolean mIsLandscape;

    public ThunderScreenCapture(MediaProjection mediaProjection) {
        mMediaProjection = mediaProjection;
    }

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    public boolean isLandscap() {
        return mIsLandscape;
    }

    public void setIslandScape(boolean landscape) {
        mIsLandscape = landscape;
    }
}
