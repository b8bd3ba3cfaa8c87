package com.yy.audioengine;

/**
 * Stand-in for the audio engine library's playback-capture listener (not served): what the
 * capture hands to the SDK.
 */
public interface IAudioPlayBackCaptureNotify {
    void pushAudioPlayBackCaptureData(int id, byte[] data, int sampleRate, int channel);

    void errorLog(String text);

    void releaseLog(String text);
}
