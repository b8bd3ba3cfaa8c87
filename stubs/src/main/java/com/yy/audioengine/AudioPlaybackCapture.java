package com.yy.audioengine;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;

/**
 * Stand-in for the audio engine library's playback capture, an audio device (not served). It keeps
 * what it is told; while a capture runs, the PCM handed to {@link #playback}, its stand-in for the
 * device's playback stream, goes to the capture's notify object.
 */
public class AudioPlaybackCapture {
    private static MediaProjection sProjection;
    private static int sMode;
    private static int[] sUids;
    private static AudioPlaybackCapture sRunning;

    private final IAudioPlayBackCaptureNotify mNotify;
    private boolean mInited;

    public AudioPlaybackCapture(Context context, IAudioPlayBackCaptureNotify notify) {
        mNotify = notify;
    }

    public static void setAudioPlaybackCaptureProjection(MediaProjection projection) {
        sProjection = projection;
    }

    public static MediaProjection getAudioPlaybackCaptureProjection() {
        return sProjection;
    }

    /** Playback capture came with Android 10. */
    public static boolean isSDKSupportAudioPlaybackCapture() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static void setAudioPlaybackCaptureMode(int mode) {
        sMode = mode;
    }

    public static void setAudioPlaybackCaptureUid(int[] appUids) {
        sUids = appUids;
    }

    /** The device refuses without Android 10 or a MediaProjection. */
    public boolean initAudioPlaybackCapture() {
        mInited = isSDKSupportAudioPlaybackCapture() && sProjection != null;
        if (!mInited) {
            mNotify.errorLog("playback capture needs Android 10 and a MediaProjection");
        }
        return mInited;
    }

    public int startAudioPlaybackCapture() {
        if (!mInited) {
            return -1;
        }
        sRunning = this;
        mNotify.releaseLog("playback capture started, mode " + sMode);
        return 0;
    }

    /** The device refuses to stop a capture that is not running. */
    public boolean stopAudioPlaybackCapture() {
        if (sRunning != this) {
            return false;
        }
        sRunning = null;
        return true;
    }

    /** The device's playback stream: 16-bit PCM that it plays. */
    public static void playback(byte[] pcm, int sampleRate, int channel) {
        if (sRunning != null) {
            sRunning.mNotify.pushAudioPlayBackCaptureData(0, pcm, sampleRate, channel);
        }
    }
}
