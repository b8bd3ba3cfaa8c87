package com.pelmezo.livesdk.audio;

/**
 * The app's observer of audio frames, registered with the native engine by
 * ThunderAPI.registerAudioFrameObserver.
 */
public interface IAudioFrameObserver {
}
