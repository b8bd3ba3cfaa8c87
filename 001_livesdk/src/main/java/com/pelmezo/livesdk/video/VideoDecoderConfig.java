/*
 * Caches the latest H.264 SPS and PPS payloads and builds an AVC decoder configuration record from
 * them. updateAvcDecoderConfig copies a payload only when its bytes differ from the cached copy
 * and then marks it changed. It returns a fresh record once both sets are present and at least one
 * has changed since the last record; otherwise it returns null. The record lists exactly one SPS
 * and one PPS.
 */
package com.pelmezo.livesdk.video;

import java.nio.ByteBuffer;

public class VideoDecoderConfig {
    private byte[] avc_pps = null;
    private boolean avc_pps_updated = false;
    private byte[] avc_sps = null;
    private boolean avc_sps_updated = false;

    /**
     * True only when length is positive, new_data holds at least length bytes, and the cache is
     * null, differs in length or differs in some byte; for example, cache {1,2,3} and new data
     * {1,2,4} with length 3 give true.
     */
    private boolean needUpdate(byte[] old_data, byte[] new_data, int length) {
        boolean need_update = false;

        if (length <= 0)
            return false;

        if (null != new_data && new_data.length >= length) {
            if (null == old_data) {
                need_update = true;
            } else {
                if (old_data.length != length) {
                    need_update = true;
                } else {
                    for (int i = 0; i < length; i++) {
                        if (old_data[i] != new_data[i]) {
                            need_update = true;
                            break;
                        }
                    }
                }
            }

        } else {
            need_update = false;
        }

        return need_update;
    }

    public byte[] updateAvcDecoderConfig(byte[] new_data, int length, int type) {
        if (type == 5) { // SPS data
            if (needUpdate(avc_sps, new_data, length) && length > 0) {
                avc_sps = new byte[length];
                System.arraycopy(new_data, 0, avc_sps, 0, length);
                avc_sps_updated = true;
            }

        } else if (type == 6) { // PPS data
            if (needUpdate(avc_pps, new_data, length) && length > 0) {
                avc_pps = new byte[length];
                System.arraycopy(new_data, 0, avc_pps, 0, length);
                avc_pps_updated = true;
            }
        }

        // Identical payloads repeated on every keyframe produce no new record.
        if (false == avc_sps_updated && false == avc_pps_updated)
            return null;

        // The changed flags stay set here, so a record is built as soon as the missing set
        // arrives.
        if (null == avc_pps || null == avc_sps)
            return null;

        avc_sps_updated = false;
        avc_pps_updated = false;

        return makeAvcDecoderConfig();
    }

    private byte[] makeAvcDecoderConfig() {
        // Bytes 1–3 of the SPS supply profile, compatibility and level, so the SPS must be at
        // least 4 bytes long; 0xff also sets lengthSizeMinusOne to 3 (4-byte NAL lengths), and
        // 0xe1 declares one SPS.
        byte[] avcc = new byte[6];
        byte AVCPROFILE = avc_sps[1];
        byte AVCCOMPAT = avc_sps[2];
        byte AVCLEVEL = avc_sps[3];

        avcc[0] = 0x01;
        avcc[1] = AVCPROFILE;
        avcc[2] = AVCCOMPAT;
        avcc[3] = AVCLEVEL;
        avcc[4] = (byte) 0xff; // reserved
        avcc[5] = (byte) 0xe1; // reserved of sps count

        byte[] sps = new byte[2];
        sps[0] = (byte) ((avc_sps.length >> 8) & 0xff);
        sps[1] = (byte) (avc_sps.length & 0xff);

        // The record is 11 bytes plus both payloads, so SPS and PPS together may total at most 245
        // bytes before put overflows; a 20-byte SPS and 4-byte PPS give 35 bytes.
        ByteBuffer avc_conf_data = ByteBuffer.allocate(256);
        avc_conf_data.clear();
        avc_conf_data.put(avcc);
        avc_conf_data.put(sps);
        avc_conf_data.put(avc_sps);
        avc_conf_data.put((byte) 1); // pps counts
        // The two-byte array is reused to hold the PPS length, big-endian.
        sps[0] = (byte) ((avc_pps.length >> 8) & 0xff);
        sps[1] = (byte) (avc_pps.length & 0xff);
        avc_conf_data.put(sps);
        avc_conf_data.put(avc_pps);

        // Only the bytes written so far are copied out, not the whole 256-byte buffer.
        byte[] ret = new byte[avc_conf_data.position()];
        avc_conf_data.position(0);
        avc_conf_data.get(ret);

        return ret;
    }

}
