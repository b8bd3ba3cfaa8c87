package com.pelmezo.livesdk;

/**
 * The default camera's capture settings. captureOrientation 1 is landscape.
 */
public class ThunderPreviewConfig {
    public int captureOrientation;
    public int captureResolutionWidth;
    public int captureResolutionHeight;
    public int cameraPosition;
    public int captureFrameRate;
}
