package com.yy.mediaframework;

/**
 * Stand-in for the media framework's camera texture listener (not served): it answers the texture
 * to draw in place of the camera's.
 */
public interface ITextureListener {
    int onTextureCallback(int textureId, int width, int height);
}
