/*
 * Checks that updateAvcDecoderConfig returns null until it has both an SPS and a PPS, then builds
 * an AVC decoder configuration record. That record is version 1, SPS bytes 1 to 3, 0xff, 0xe1, the
 * SPS with a two-byte length, then one PPS with its length.
 */
package com.pelmezo.livesdk.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VideoDecoderConfigTest {
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, 0x11};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    @Test
    public void configIsBuiltOnceBothAreKnownAndAgainOnlyWhenOneChanges() {
        VideoDecoderConfig config = new VideoDecoderConfig();
        assertNull(config.updateAvcDecoderConfig(SPS, SPS.length, 5));
        assertArrayEquals(new byte[]{1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xff, (byte) 0xe1,
                        0, 5, 0x67, 0x42, (byte) 0xC0, 0x1E, 0x11,
                        1, 0, 4, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80},
                config.updateAvcDecoderConfig(PPS, PPS.length, 6));

        // The same PPS again, a zero length, or a length beyond the array gives null; a new SPS
        // rebuilds the record with the kept PPS.
        assertNull(config.updateAvcDecoderConfig(PPS, PPS.length, 6));
        assertNull(config.updateAvcDecoderConfig(new byte[]{1, 2, 3, 4}, 0, 5));
        assertNull(config.updateAvcDecoderConfig(new byte[]{1, 2}, 4, 5));

        byte[] newSps = {0x67, 0x4D, 0x00, 0x28};
        assertArrayEquals(new byte[]{1, 0x4D, 0x00, 0x28, (byte) 0xff, (byte) 0xe1,
                        0, 4, 0x67, 0x4D, 0x00, 0x28,
                        1, 0, 4, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80},
                config.updateAvcDecoderConfig(newSps, newSps.length, 5));
    }
}
