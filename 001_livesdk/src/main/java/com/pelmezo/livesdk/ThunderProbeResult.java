/*
 * Holds the result of a network quality probe, with one result for uplink and one for downlink.
 * Each result wraps a ThunderQualityType. The enum maps integer codes 0..8 to quality levels:
 * getValue gives the code, and parseInt goes from a code back to the level. The fields are
 * package-private and stay null until set through a constructor or setter.
 */
package com.pelmezo.livesdk;

/**
 * QOS探测对象
 */
public class ThunderProbeResult {
    ThunderProbeItemReslut uplink;
    ThunderProbeItemReslut downlink;

    public ThunderProbeResult() {

    }

    public ThunderProbeResult(ThunderProbeItemReslut uplink, ThunderProbeItemReslut downlink) {
        this.uplink = uplink;
        this.downlink = downlink;
    }

    public ThunderProbeItemReslut getUplink() {
        return uplink;
    }

    public void setUplink(ThunderProbeItemReslut uplink) {
        this.uplink = uplink;
    }

    public ThunderProbeItemReslut getDownlink() {
        return downlink;
    }

    public void setDownlink(ThunderProbeItemReslut downlink) {
        this.downlink = downlink;
    }

    /**
     * 质量探测项结果对象
     */
    public static class ThunderProbeItemReslut {
        /**
         * Stays null when the no-argument constructor is used and setQuality is never called.
         */
        ThunderQualityType quality;

        public ThunderProbeItemReslut() {

        }

        public ThunderProbeItemReslut(ThunderQualityType quality) {
            this.quality = quality;
        }

        public ThunderQualityType getQuality() {
            return quality;
        }

        public void setQuality(ThunderQualityType quality) {
            this.quality = quality;
        }
    }

    /**
     * QOS质量类型
     */
    public enum ThunderQualityType {
        /*! 未知状态 */
        THUNDER_QUALITY_UNKNOWN(0),
        /*! 极好 */
        THUNDER_QUALITY_EXCELLENT(1),
        /*! 好  */
        THUNDER_QUALITY_GOOD(2),
        /*! 差 */
        THUNDER_QUALITY_POOR(3),
        /*! 极差 */
        THUNDER_QUALITY_BAD(4),
        /*! 很差 */
        THUNDER_QUALITY_VBAD(5),
        /*! 断开 */
        THUNDER_QUALITY_DOWN(6),
        /*! 不支持测试 */
        THUNDER_QUALITY_UNSUPPORTED(7),
        /*! 测试中 */
        THUNDER_QUALITY_DETECTING(8);
        /**
         * This is the integer code for the level, fixed by each constant's declaration from 0
         * (unknown) to 8 (detecting).
         */
        private int value;

        ThunderQualityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Checks the codes one by one. For example, 3 gives THUNDER_QUALITY_POOR, while any code
         * outside 0..8, such as 9 or -1, gives THUNDER_QUALITY_UNKNOWN, the same as 0.
         */
        public static ThunderQualityType parseInt(int type) {
            if (type == 0) {
                return THUNDER_QUALITY_UNKNOWN;
            }
            if (type == 1) {
                return THUNDER_QUALITY_EXCELLENT;
            }
            if (type == 2) {
                return THUNDER_QUALITY_GOOD;
            }
            if (type == 3) {
                return THUNDER_QUALITY_POOR;
            }
            if (type == 4) {
                return THUNDER_QUALITY_BAD;
            }
            if (type == 5) {
                return THUNDER_QUALITY_VBAD;
            }
            if (type == 6) {
                return THUNDER_QUALITY_DOWN;
            }
            if (type == 7) {
                return THUNDER_QUALITY_UNSUPPORTED;
            }
            if (type == 8) {
                return THUNDER_QUALITY_DETECTING;
            }
            return THUNDER_QUALITY_UNKNOWN;
        }
    }
}
