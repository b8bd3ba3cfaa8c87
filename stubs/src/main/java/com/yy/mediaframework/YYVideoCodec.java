package com.yy.mediaframework;

/**
 * Stand-in for the media framework's codec helper (not served). There is no device encoder here to
 * probe, so the probe ends at once.
 */
public class YYVideoCodec {
    public static void testVideoEncoderCrash() {
    }
}
