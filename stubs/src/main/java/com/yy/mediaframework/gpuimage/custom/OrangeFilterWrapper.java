package com.yy.mediaframework.gpuimage.custom;

/**
 * Stand-in for the media framework's beauty filter (not served): it keeps the level it is given.
 */
public class OrangeFilterWrapper {
    public float beautyParam;

    public void setBeautyParam(float level) {
        beautyParam = level;
    }
}
