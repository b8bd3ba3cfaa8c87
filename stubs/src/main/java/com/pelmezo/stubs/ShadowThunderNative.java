package com.pelmezo.stubs;

import android.content.Context;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the SDK's native engine (libthunder.so, which can't be had): a Robolectric shadow
 * of com.pelmezo.livesdk.helper.ThunderNative. It keeps what the SDK hands the engine and answers
 * from it; every other native call keeps Robolectric's default answer.
 */
@Implements(className = "com.pelmezo.livesdk.helper.ThunderNative", isInAndroidSdk = false)
public class ShadowThunderNative {
    public static final String VERSION = "stand-in 1.0";
    public static final int VERSION_INT = 1;

    /** The NotificationDispatcher given to init, until fini. */
    public static Object dispatcher;
    /** The PCM frames pushed to the engine, as pushed. */
    public static final List<byte[]> audioFrames = new ArrayList<>();
    /** The id or user, scene and role of the last joinMedia. */
    public static List<Object> media;
    public static String room;
    public static String user;
    /** The (channel, uid) pairs subscribed to. */
    public static final Set<List<String>> subscriptions = new HashSet<>();
    /** enable, level and path of the last enableLog. */
    public static List<Object> log;
    public static Integer userRole;
    public static byte[] token;
    public static Map<Integer, Integer> argoConfig;
    /** The URLs of the HTTPS responses handed in. */
    public static final List<String> httpsResponses = new ArrayList<>();
    /** The last network type and foreground state reported. */
    public static Integer netType;
    public static Boolean foreground;

    /** Robolectric runs no resetter of a shadow listed in robolectric.properties: tests call this. */
    public static void reset() {
        dispatcher = null;
        audioFrames.clear();
        media = null;
        room = null;
        user = null;
        subscriptions.clear();
        log = null;
        userRole = null;
        token = null;
        argoConfig = null;
        httpsResponses.clear();
        netType = null;
        foreground = null;
    }

    @Implementation
    protected static int init(long appId, long sceneId, Context appContext,
            @ClassName("com.pelmezo.livesdk.ThunderDeviceInfo") Object info,
            @ClassName("com.pelmezo.livesdk.helper.ThunderNative$NotificationDispatcher") Object notificationDispatcher) {
        dispatcher = notificationDispatcher;
        return 0;
    }

    @Implementation
    protected static void fini() {
        dispatcher = null;
    }

    @Implementation
    protected static String getVersion() {
        return VERSION;
    }

    @Implementation
    protected static int getVersionInt() {
        return VERSION_INT;
    }

    @Implementation
    protected static void pushCustomAudioFrame(int id, byte[] data, int sampleRate, int channel, long timestamp) {
        audioFrames.add(data.clone());
    }

    @Implementation
    protected static void joinMedia(long appId, long sceneId, long userRole) {
        media = Arrays.asList(appId, sceneId, userRole);
    }

    @Implementation
    protected static void joinMedia(String userId, long sceneId, long userRole) {
        media = Arrays.asList(userId, sceneId, userRole);
    }

    @Implementation
    protected static void joinChannel(String userId, String roomId, boolean sessionOn, int userRole) {
        user = userId;
        room = roomId;
    }

    @Implementation
    protected static void subscribeBroadcast(String channelId, String uid, boolean subscribe) {
        if (subscribe) {
            subscriptions.add(Arrays.asList(channelId, uid));
        } else {
            subscriptions.remove(Arrays.asList(channelId, uid));
        }
    }

    @Implementation
    protected static void enableLog(boolean enable,
            @ClassName("com.pelmezo.livesdk.IThunderLogCallback") Object callback, int level, String path) {
        log = Arrays.asList(enable, level, path);
    }

    @Implementation
    protected static void leaveMedia() {
        media = null;
    }

    @Implementation
    protected static void setUserRole(int role) {
        userRole = role;
    }

    @Implementation
    protected static void updateToken(byte[] newToken) {
        token = newToken.clone();
    }

    @Implementation
    protected static void setArgoConfig(HashMap<Integer, Integer> cfgMap) {
        argoConfig = new HashMap<>(cfgMap);
    }

    @Implementation
    protected static void setHttpsBinaryResponse(String url, byte[] data, int len, int httpCode, int errCode) {
        httpsResponses.add(url);
    }

    @Implementation
    protected static void setHttpsTextResponse(String url, String data, int len, int httpCode, int errCode) {
        httpsResponses.add(url);
    }

    @Implementation
    protected static void onNetStateChanged(int type) {
        netType = type;
    }

    @Implementation
    protected static void onAppForegroundChanged(boolean isForeground) {
        foreground = isForeground;
    }
}
