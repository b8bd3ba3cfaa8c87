/*
 * Captures other apps' audio playback through AudioPlaybackCapture, scales each captured 16-bit
 * PCM buffer by a shared volume, and pushes it to the native side as a custom audio frame. All
 * state is static and shared by every caller: one capture instance and the current volume. The
 * instance is guarded by a lock. init must run before enableAudioPlaybackCapture, which returns -1
 * otherwise. fini drops the instance, so capture needs init again afterwards. The projection, mode
 * and uid setters pass straight through to AudioPlaybackCapture's static methods.
 */
package com.pelmezo.livesdk;

import android.content.Context;
import android.media.projection.MediaProjection;

import com.pelmezo.livesdk.helper.ThunderNative;
import com.pelmezo.livesdk.log.ThunderLog;
import com.yy.audioengine.AudioPlaybackCapture;
import com.yy.audioengine.IAudioPlayBackCaptureNotify;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages audio playback capture used during screen sharing.
 */
public class ThunderAudioPlaybackCapture {

    /**
     * There is a single shared instance. init creates it lazily and fini clears it, and
     * enableAudioPlaybackCapture reads it under the same lock.
     */
    private static AudioPlaybackCapture mAudioPlaybackCapture = null;
    private static ReentrantLock mAudioPlaybackCaptureLock = new ReentrantLock();
    /**
     * The capture callback reads this on every buffer, so a change takes effect from the next
     * captured buffer. The setter keeps it within 0..100.
     */
    private static int mVolume = 100; // playback capture volume, 0 ~ 100

    public static void init(Context context) {
        if (mAudioPlaybackCaptureLock == null) {
            mAudioPlaybackCaptureLock = new ReentrantLock();
        }

        mAudioPlaybackCaptureLock.lock();
        try {
            // A repeat init keeps the existing instance, so its callback is built only once per
            // instance.
            if (mAudioPlaybackCapture == null) {
                mAudioPlaybackCapture = new AudioPlaybackCapture(context, new IAudioPlayBackCaptureNotify() {
                    @Override
                    public void pushAudioPlayBackCaptureData(int id, byte[] data, int sampleRate, int channel) {
                        // scale captured data by the current volume, then hand it to the native side
                        processAudioPlaybackCaptureVolume(data, mVolume);
                        ThunderNative.pushCustomAudioFrame(id, data, sampleRate, channel, 0L);
                    }

                    @Override
                    public void errorLog(String text) {
                        ThunderLog.error("yaudio-Java", text);
                    }

                    @Override
                    public void releaseLog(String text) {
                        ThunderLog.release("yaudio-Java", text);
                    }
                });
            }
        } finally {
            mAudioPlaybackCaptureLock.unlock();
        }

    }

    /**
     * Drops the instance; a later init builds a new one.
     */
    public static void fini() {
        mAudioPlaybackCaptureLock.lock();
        try {
            mAudioPlaybackCapture = null;
        } finally {
            mAudioPlaybackCaptureLock.unlock();
        }
    }

    /**
     * Sets the playback capture volume.
     * @param volume 0 ~ 100
     * @return 0 on success, -13 for an invalid volume
     */
    public static int setAudioPlaybackCaptureVolume(int volume) {
        // For example, 150 or -1 is logged and returns -13 with the volume unchanged, while 0 is
        // accepted and mutes the capture.
        if (volume < 0 || volume > 100) {
            ThunderLog.release("yrtc", "invalid volume:" + volume);
            return -13;
        }
        mVolume = volume;
        return 0;
    }

    /**
     * Writes each sample as two bytes, low byte first; for example, 0x1234 becomes 0x34, 0x12. The
     * output is twice the input length.
     */
    private static byte[] shortArr2ByteArr(short[] shortArr) {
        int shortArrLen = shortArr.length;
        byte[] byteArr = new byte[shortArrLen * 2];
        ByteBuffer.wrap(byteArr).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shortArr);
        return byteArr;
    }

    /**
     * Reads each pair of bytes, low byte first, as one sample, so the buffer is treated as 16-bit
     * little-endian PCM.
     */
    private static short[] byteArr2ShortArr(byte[] byteArr) {
        int byteArrLen = byteArr.length;
        short[] shortArr = new short[byteArrLen / 2];
        for (int i = 0, j = 0; i < byteArrLen; i += 2, j++) {
            ByteBuffer buffer = ByteBuffer.wrap(byteArr, i, 2);
            shortArr[j] = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
        }
        return shortArr;
    }

    /**
     * Changes the caller's buffer in place, so the same array that goes to pushCustomAudioFrame
     * carries the scaled samples.
     */
    private static void processAudioPlaybackCaptureVolume(byte[] myRecData, int volume) {

        short[] tempDataShort = byteArr2ShortArr(myRecData);

        float scale = (float) (volume / 100.0);

        // Because the volume is an integer from 0 to 100, only volume 0 (scale 0.0) falls below
        // 0.001 and zeroes the buffer. Volume 1 gives 0.01, and volume 100 gives 1.0, which leaves
        // the data as captured.
        if (scale < 0.001) {
            Arrays.fill(myRecData, (byte) 0);
            return;
        } else if (scale >= 1) {
            return;
        }

        for (int counter = 0; counter < tempDataShort.length; counter++) {
            // For example, sample 1001 at volume 50 gives round(500.5) = 501.
            int intBufTemp = Math.round(tempDataShort[counter] * scale);
            // Limits the value to Short.MAX_VALUE here and to Short.MIN_VALUE on the next line
            // before it is narrowed to short.
            int localVolumeMax = Short.MAX_VALUE > intBufTemp ? intBufTemp : Short.MAX_VALUE;
            tempDataShort[counter] = (short) (Short.MIN_VALUE > localVolumeMax ? Short.MIN_VALUE : localVolumeMax);
        }

        byte[] tempDataByte = shortArr2ByteArr(tempDataShort);
        // Copies only myRecData.length bytes back over the caller's buffer.
        System.arraycopy(tempDataByte, 0, myRecData, 0, myRecData.length);
    }

    /*
    @brief Sets the MediaProjection used for playback capture
     */
    public static void setAudioPlaybackCaptureProjection(MediaProjection projection) {
        AudioPlaybackCapture.setAudioPlaybackCaptureProjection(projection);
    }

    /*
    @brief Returns the MediaProjection used for playback capture
     */
    public static MediaProjection getAudioPlaybackCaptureProjection() {
        return AudioPlaybackCapture.getAudioPlaybackCaptureProjection();
    }

    /*
    @brief Whether playback capture is supported
     */
    public static boolean isSDKSupportAudioPlaybackCapture() {
        return AudioPlaybackCapture.isSDKSupportAudioPlaybackCapture();
    }

    /*
    @brief Sets the playback capture mode
     */
    public static void setAudioPlaybackCaptureMode(int mode) {
        AudioPlaybackCapture.setAudioPlaybackCaptureMode(mode);
    }

    /*
    @brief Sets the app uid list used by the playback capture mode
     */
    public static void setAudioPlaybackCaptureUid(int[] appUids) {
        AudioPlaybackCapture.setAudioPlaybackCaptureUid(appUids);
    }

    /**
     * Return codes: -1 if init has not run, 0 or -15 for a successful or failed stop, -14 if setup
     * fails, and otherwise whatever startAudioPlaybackCapture returns.
     */
    public synchronized static int enableAudioPlaybackCapture(boolean enable){
        mAudioPlaybackCaptureLock.lock();
        try {
            if (mAudioPlaybackCapture == null) {
                ThunderLog.error("yrtc", "AudioPlaybackCapture haven't init yet");
                return -1;
            }

            if (!enable) {
                if (mAudioPlaybackCapture.stopAudioPlaybackCapture()) {
                    return 0;
                }

                return -15;
            }

            // Setup runs on every enable call, and start is attempted only if it succeeds.
            if (!mAudioPlaybackCapture.initAudioPlaybackCapture()) {
                return -14;
            }
            return mAudioPlaybackCapture.startAudioPlaybackCapture();
        } finally {
            mAudioPlaybackCaptureLock.unlock();
        }

    }

}
