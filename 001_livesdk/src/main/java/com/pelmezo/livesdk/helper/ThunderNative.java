/*
 * Declares the Java side of the native thunder engine's JNI interface. Every method is a static
 * native with no Java body, so each call goes straight into the loaded library and throws
 * UnsatisfiedLinkError if that library is not loaded yet. init hands the engine the app and scene
 * ids, the application context, the device description and a NotificationDispatcher. The methods
 * from onVideoRenderEvent down pass render events, the network type and the foreground state into
 * the engine.
 */
package com.pelmezo.livesdk.helper;

import android.content.Context;
import android.os.Handler;

import com.pelmezo.livesdk.IThunderLogCallback;
import com.pelmezo.livesdk.ThunderDeviceInfo;
import com.pelmezo.livesdk.audio.IAudioFrameObserver;
import com.yy.videoplayer.render.VideoRenderNotify;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * JNI bridge to the native "thunder" engine, which ThunderAPI loads. The engine reports back to
 * the handlers that the NotificationDispatcher given to init collects.
 */
public class ThunderNative {

    /**
     * The contract an init caller supplies. Handlers are added and removed with the two register
     * methods, and collectNotificationHandlers hands back the current ones as an untyped Object
     * array.
     */
    public interface NotificationDispatcher {
        void registerNotificationHandler(Handler handler);

        void unregisterNotificationHandler(Handler handler);

        Object[] collectNotificationHandlers();
    }

    public static native int init(long appId, long sceneId, Context appContext, ThunderDeviceInfo info,
                                  NotificationDispatcher dispatcher);

    public static native void fini();

    public static native String getVersion();

    public static native int getVersionInt();

    public static native void enableLog(boolean enable, IThunderLogCallback callback, int level, String path);

    public static native void setAreaType(int type);

    public static native void enableVad(boolean enable);

    public static native void setSceneId(long sceneId);

    /**
     * The token goes over as raw bytes rather than a String, so the engine receives exactly the
     * bytes the caller holds.
     */
    public static native void updateToken(byte[] token);

    /**
     * There are two overloads: this one names the joiner by a numeric appId, the other by a userId
     * string. Both take sceneId and userRole as longs, while joinChannel and setUserRole take the
     * role as an int.
     */
    public static native void joinMedia(long appId, long sceneId, long userRole);

    public static native void joinMedia(String userId, long sceneId, long userRole);

    public static native void leaveMedia();

    public static native void joinChannel(String userId, String roomId, boolean sessionOn, int userRole);

    public static native void setUserRole(int userRole);

    public static native void enableLowLatency(boolean enable);

    /**
     * Interval, threshold and count go over as three separate ints, the same shape
     * setCaptureVolumeInterval uses.
     */
    public static native void setPlayVolumeInterval(int interval, int threshold, int count);

    public static native void setCaptureVolumeInterval(int interval, int threshold, int count);

    /**
     * Reports its outcome as a boolean, as stopAudioSaver does, while most calls here return
     * nothing.
     */
    public static native boolean startAudioSaver(String path, int saverTypeMask, int saverSceneTypeMask);

    public static native boolean stopAudioSaver();

    public static native void setExternalAudioProcessor(long processor);

    public static native void enableAudioPlaySpectrum(boolean on);

    public static native void setAudioPlaySpectrumInfo(int outputBandCnt, int interval);

    public static native void enableAudioDataIndication(boolean on);

    public static native void enableCapturePcmDataCallBack(boolean status, int sampleRate, int channel);

    public static native void enableRenderPcmDataCallBack(boolean status, int sampleRate, int channel);

    public static native void enableVoicePosition(boolean status);

    public static native void sendUserAppMsgData(byte[] data);

    /**
     * The config travels as a HashMap of boxed Integer keys and values, not as a primitive array.
     */
    public static native void setArgoConfig(HashMap<Integer, Integer> cfgMap);

    /**
     * Both response setters take the body length as a separate int next to the HTTP status and an
     * error code; this one carries bytes, the text form a String.
     */
    public static native void setHttpsBinaryResponse(String url, byte[] data, int len, int httpCode, int errCode);

    public static native void setHttpsTextResponse(String url, String data, int len, int httpCode, int errCode);

    public static native int setPreviewRenderMode(int renderMode);

    public static native void registerAudioFrameObserver(IAudioFrameObserver observer);

    public static native void setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall);

    public static native void setPlaybackAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall);

    public static native void subscribeBroadcast(String channelId, String uid, boolean subscribe);

    public static native String getTranscodingCfgByMode(int mode);

    /**
     * A frame the app pushes: raw bytes with their sample rate, channel count and timestamp,
     * tagged with an int id.
     */
    public static native void pushCustomAudioFrame(int id, byte[] data, int sampleRate, int channel, long timestamp);

    /**
     * Hands the engine a whole batch of VideoRenderNotify entries in one call, together with the
     * long callbackPtr.
     */
    public static native void onVideoRenderEvent(long callbackPtr, ArrayList<VideoRenderNotify> notifications);

    public static native void enableHardwareDecoder(boolean enable, int codecType);

    /**
     * Reports first-frame timing for a stream: the current system time and the time from first
     * frame to render in milliseconds, plus an eatenFrames count.
     */
    public static native void onFirstFrameRenderNotify(long userGroupId, long streamId, long currentSystemMilliSecond,
                                                       long firstFrameToRenderInMilliSec, int eatenFrames);

    public static native void onUpdateVideoSizeChanged(long streamId, int width, int height);

    public static native void onNetStateChanged(int netType);

    public static native void onAppForegroundChanged(boolean foreground);
}
