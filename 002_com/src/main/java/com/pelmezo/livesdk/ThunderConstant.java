package com.pelmezo.livesdk;

public class ThunderConstant {
    /**
     * The codec of encoded video that a capture hands on.
     */
    public enum ThunderVideoEncodeType {
        H264, H265
    }
}
