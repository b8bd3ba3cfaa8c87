/*
 * Checks that every ThunderQualityType round-trips through getValue and parseInt, that DETECTING's
 * code is 8, and that 9 and -1 parse to THUNDER_QUALITY_UNKNOWN.
 */
package com.pelmezo.livesdk;

import static org.junit.Assert.assertEquals;

import com.pelmezo.livesdk.ThunderProbeResult.ThunderQualityType;

import org.junit.Test;

public class ThunderProbeResultTest {
    @Test
    public void qualityCodesMapBothWaysAndUnknownCodesFallBack() {
        for (ThunderQualityType quality : ThunderQualityType.values()) {
            assertEquals(quality, ThunderQualityType.parseInt(quality.getValue()));
        }
        assertEquals(8, ThunderQualityType.THUNDER_QUALITY_DETECTING.getValue());
        assertEquals(ThunderQualityType.THUNDER_QUALITY_UNKNOWN, ThunderQualityType.parseInt(9));
        assertEquals(ThunderQualityType.THUNDER_QUALITY_UNKNOWN, ThunderQualityType.parseInt(-1));
    }
}
