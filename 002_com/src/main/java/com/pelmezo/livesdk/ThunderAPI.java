/*
 * Central entry point of the SDK. It is a lazily created singleton whose constructor loads the
 * native libraries and builds the player, publisher and publish-room objects. initWithAppId must
 * then succeed before the calls gated on mIsInited take effect, and most other methods forward
 * straight to static ThunderNative calls. It also keeps Java-side bookkeeping for stream mixing:
 * task ids map to output URL sets and layout params, and each "uid@room" pair in a layout is
 * pre-subscribed once. leaveRoom clears that bookkeeping, and deInit tears down the services and
 * drops the singleton so the next sharedInstance call builds a fresh object.
 */
package com.pelmezo.livesdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.pelmezo.livesdk.audio.IAudioFrameObserver;
import com.pelmezo.livesdk.log.ThunderLog;
import com.pelmezo.livesdk.helper.ThunderNative;
import com.pelmezo.livesdk.system.ThunderForeBackgroundListener;
import com.pelmezo.livesdk.system.ThunderNetStateService;
import com.yy.argo.ex.Argo;
import com.yy.gslbsdk.HttpDnsService;
import com.yy.mediaframework.VideoLibAPI;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.videoplayer.decoder.YYVideoLibMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ThunderAPI {
    
    /**
     * These three are created in the constructor only when the thunder native library loads;
     * otherwise they stay null and the getters below return null.
     */
    private ThunderPlayer mPlayer = null;
    private ThunderPublisher mPublisher = null;
    private ThunderPublishRoom mPubRoom = null;
    /**
     * The net-state service and the fore/background listener are recreated on each successful init
     * and finished in deInit or at the start of a later init.
     */
    private ThunderNetStateService mNetStateService = null;
	private ThunderForeBackgroundListener mForeBackgroundListener = null;
	/**
	 * Both version fields are filled from the native layer at the end of a successful init and
	 * reset by deInit, so they read null and 0 before init.
	 */
	private String mVersion = null;
	private int mVersionInt = 0;
    /**
     * Built in initWithAppId; registerNotificationHandler and unregisterNotificationHandler
     * dereference it, so they need init to have run first.
     */
    private ThunderNative.NotificationDispatcher mNotificationDispatcher = null;
    /**
     * Blocks a second init and gates setArgoConfig and both HTTPS response setters.
     */
    private boolean mIsInited = false;
    private boolean m32BitUid = false;

    /**
     * Output URLs for the source stream; a duplicate add or a missing remove is reported as -1 by
     * updateSrcStreamUrlSet.
     */
    private HashSet<String> mSrcStreamUrlSet = new HashSet<String>();
    /**
     * Maps a mixing task id to its set of output URLs; the same set object is attached to the
     * task's LiveTranscodingParams.
     */
    private HashMap<String, HashSet<String>> mTranscodingStreamUrlMap = new HashMap<String, HashSet<String>>(); 
    /**
     * Maps a mixing task id to the params built from the last layout passed to
     * updateTranscodingMap.
     */
    private HashMap<String, LiveTranscodingParams> mTranscodingParamsMap = new HashMap<String, LiveTranscodingParams>();
    /**
     * Key "uid@roomId" for each user pre-subscribed for a mixing layout, mapped to the stream
     * names already seen for that user; a key being present means its subscription was issued.
     */
    private HashMap<String, HashSet<String>> mTranscodingStreamNotify = new HashMap<String, HashSet<String>>();
    
    /**
     * Maps a uid to its channel for direct subscriptions from addSubscribe; a later addSubscribe
     * for the same uid overwrites the channel.
     */
    private HashMap<String, String> mSubscribeUid2RoomId = new HashMap<String, String>();

    /**
     * Room from the last accepted joinRoom; resetParamsStatus leaves it untouched.
     */
    private String mRoomId = null;
    
    /**
     * The video player library load failing is only printed; if the core library fails,
     * construction returns early and the component fields stay null.
     */
    private ThunderAPI() {
        try {
            System.loadLibrary("yyvideoplayer");
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        try {
            System.loadLibrary("thunder");
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        mPlayer = new ThunderPlayer();
        mPublisher = new ThunderPublisher();
        mPubRoom = new ThunderPublishRoomImp();
    }

    /**
     * Holder idiom: INSTANCE is built on first access to this class, and it is non-final so deInit
     * can clear it.
     */
    private static class SingletonHolder{  
        private static ThunderAPI INSTANCE = new ThunderAPI();  
    } 

    /**
     * Builds a new instance when deInit has cleared the old one, which re-runs the library loads.
     */
    public static ThunderAPI sharedInstance() {
        if (SingletonHolder.INSTANCE == null) {
            SingletonHolder.INSTANCE = new ThunderAPI();
        }
        return SingletonHolder.INSTANCE;
    }

    public static void enableLog(boolean enable, int lev, String path, IThunderLogCallback callback) {
        // Called only to create the singleton, so the native libraries are loaded before the
        // native log call.
        ThunderAPI.sharedInstance();

        ThunderNative.enableLog(enable, callback, lev, path);
        ThunderLog.release("ycall-Java", "enableLog enable:%b level:%d", enable, lev);
    }

    public String getVersion() {
        return mVersion;
    }
    
    public int getVersionInt() {
    	return mVersionInt;
    }

    /**
     * Returns false when already initialised or when the native init returns a negative code; on
     * failure mIsInited stays false, so a later call runs the whole sequence again.
     */
    public boolean initWithAppId(long appId, long sceneId, Context appContext, Handler handler) {
        if (mIsInited) {
            return false;
        }

        // appContext must be non-null here because its toString is called for the log.
        ThunderLog.release("ycall-Java", "init appId:%d sceneId:%d appContext:%s",
                appId, sceneId, appContext.toString());

        if (mNetStateService != null) {
            mNetStateService.fini();
        }
		
		if (mForeBackgroundListener != null) {
			mForeBackgroundListener.fini();
		}

        // A new dispatcher is made on each init, so handlers registered before it are not carried
        // over; every access to the handler set is synchronized on the set itself.
        mNotificationDispatcher = new ThunderNative.NotificationDispatcher() {
            private final HashSet<Handler> mNotificationHandlers = new HashSet<Handler>();

            @Override
            public void registerNotificationHandler(Handler handler) {
                synchronized(mNotificationHandlers) {
                    mNotificationHandlers.add(handler);
                }
            }

            @Override
            public void unregisterNotificationHandler(Handler handler) {
                synchronized(mNotificationHandlers) {
                    mNotificationHandlers.remove(handler);
                }
            }

            // Returns a snapshot array, or null instead of an empty array when no handler is
            // registered.
            @Override
            public Object[] collectNotificationHandlers() {
                Object[] result = null;
                synchronized(mNotificationHandlers) {
                    if (mNotificationHandlers.size() > 0) {
                        result = mNotificationHandlers.toArray();
                    }
                }
                return result;
            }
        };
        // Adds the caller's handler to the fresh dispatcher; the handler must be non-null since
        // its toString is logged.
        registerNotificationHandler(handler);
        // 网络库初始化
        Argo.init(appContext);
        
        //init httpdns
        HttpDnsService.getService(appContext, "thundersdk", null, "", Locale.getDefault().getCountry());
        
        // service 库的初始化
        YYServiceCore.loadLib(appContext);
        
        // Device information gathered from the context is handed to the native init below.
        ThunderDeviceInfo info = new ThunderDeviceInfo(appContext);
        

        // The video library manager is initialised before the native init and again after it, with
        // the same arguments both times.
        YYVideoLibMgr.instance().init(appContext, "1.0", "YYLiveDemo", Build.VERSION.RELEASE, Build.MODEL, null);

        // A negative result returns false before any listener or version field is set.
        int err = ThunderNative.init(appId, sceneId, appContext, info, mNotificationDispatcher);

        if (err < 0) {
            ThunderLog.error("ycall-Java", "init failed!");
            return false;
        }
        // Listeners are created and started only once the native init has succeeded.
        mNetStateService = new ThunderNetStateService(appContext);
		mForeBackgroundListener = new ThunderForeBackgroundListener(appContext);
        mNetStateService.init();
		mForeBackgroundListener.init();
		
        VideoLibAPI.instance().initVideoLib(appId, sceneId, appContext);
        YYVideoLibMgr.instance().init(appContext, "1.0", "YYLiveDemo", Build.VERSION.RELEASE, Build.MODEL, null);

		mVersion = ThunderNative.getVersion();
		mVersionInt = ThunderNative.getVersionInt();

        // Set last, so returning false at the native init check leaves the object uninitialised.
        mIsInited = true;

        ThunderLog.release("ycall-Java", "init succeeded, version %s", mVersion, " versionInt %u", mVersionInt);
        
        return true;
    }

    /**
     * Does nothing unless initialised; otherwise it stops the listeners, shuts down the native
     * layer, clears the version and drops the singleton.
     */
    public void deInit() {
        if (!mIsInited) {
            return;
        }
        mIsInited = false;

        if (mNetStateService != null) {
            mNetStateService.fini();
        }
		
		if (mForeBackgroundListener != null) {
			mForeBackgroundListener.fini();
		}

        ThunderNative.fini();

        mNetStateService = null;
		mForeBackgroundListener = null;
		mVersion = null;
        mVersionInt = 0;

        // The next sharedInstance call creates a new object, while references to this one held
        // elsewhere still point to the finished instance.
        SingletonHolder.INSTANCE = null;

        ThunderLog.release("ycall-Java", "[call] ThunderAPI.deInit success");
    }

    /**
     * Requires a prior initWithAppId, since mNotificationDispatcher is null until then.
     */
    public void registerNotificationHandler(Handler handler) {
        ThunderLog.release("ycall-Java", "registerNotificationHandler %s", handler.toString());
        mNotificationDispatcher.registerNotificationHandler(handler);
    }

    public void unregisterNotificationHandler(Handler handler) {
        ThunderLog.release("ycall-Java", "unregisterNotificationHandler %s", handler.toString());
        mNotificationDispatcher.unregisterNotificationHandler(handler);
    }

    public void setAreaType(int type) {

        ThunderLog.release("ycall-Java", "setAreaType %d", type);

        ThunderNative.setAreaType(type);
    }

    public void enableVad(boolean enable) {

        ThunderLog.release("ycall-Java", "enableVad %b", enable);

        ThunderNative.enableVad(enable);
    }

    public void setSceneId(long sceneId) {

        ThunderLog.release("ycall-Java", "setSceneId %d", sceneId);

        ThunderNative.setSceneId(sceneId);
    }

    /**
     * A null token is ignored; only its length is logged, never its bytes.
     */
    public void updateToken(byte[] sToken) {

        if (sToken == null) {
            return;
        }

        ThunderLog.release("ycall-Java", "updateToken sToken %d", sToken.length);

        ThunderNative.updateToken(sToken);
    }

	/**
	 * Shortcut that passes scene id 0 and user role 0.
	 */
	public void joinMedia(long appId) {
		ThunderLog.release("ycall-Java", "joinMedia %d", appId);
		ThunderNative.joinMedia(appId, 0, 0);
	}
	
    public void joinMedia(long appId, long sceneId, long userRole) {
        ThunderLog.release("ycall-Java", "joinMedia %d %d %d", appId, sceneId, userRole);

        ThunderNative.joinMedia(appId, sceneId, userRole);
    }
    
    /**
     * A null userId reaches the native layer as an empty string.
     */
    public void joinMedia(String userId, long sceneId, long userRole) {
    
        String tmpUserId = userId != null ? userId : "";
        
        ThunderLog.release("ycall-Java", "joinMedia %s %d %d", tmpUserId, sceneId, userRole);
        
        ThunderNative.joinMedia(tmpUserId, sceneId, userRole);
    }
    
    public void leaveMedia() {
        ThunderLog.release("ycall-Java", "leaveMedia");

        ThunderNative.leaveMedia();
    }

    /**
     * Returns false without changing state when either id is null; otherwise it records roomId,
     * which keeps that room subscribed during mixing cleanup, and returns true once the native
     * join is issued.
     */
    public boolean joinRoom(String userId, String roomId, int userRole, boolean sessionOn) {
        if (userId == null || roomId == null) {
			ThunderLog.info("ycall-Java", "joinRoom param error");
            return false;
        }

        mRoomId = roomId;
        ThunderLog.info("ycall-Java", "joinRoom %s %s %d", userId, roomId, userRole);
        ThunderNative.joinChannel(userId, roomId, sessionOn, userRole);
        return true;
    }

    /**
     * Clears only the Java-side URL and mixing bookkeeping; mRoomId and mSubscribeUid2RoomId keep
     * their values.
     */
    public void leaveRoom() {
        resetParamsStatus();
		ThunderLog.info("ycall-Java", "leaveRoom");
    }

	public void set32BitUid(boolean on) {
		ThunderLog.release("ycall-Java", "set32BitUid %b", on);

		m32BitUid = on;
	}

    public void setUserRole(int userRole) {

        ThunderLog.release("ycall-Java", "setUserRole %d", userRole);

        ThunderNative.setUserRole(userRole);
    }
    
    public void enableLowLatency(boolean enable) {
        ThunderLog.release("ycall-Java", "enableLowLatency %b", enable);
        ThunderNative.enableLowLatency(enable);
    }

    public void setPlayVolumeInterval(int audioUpInteval, int audioUpThreshold, int audioUpCnt) {
        ThunderNative.setPlayVolumeInterval(audioUpInteval, audioUpThreshold, audioUpCnt);
    }  

    public void setCaptureVolumeInterval(int audioUpInteval, int audioUpThreshold, int audioUpCnt) {
        ThunderNative.setCaptureVolumeInterval(audioUpInteval, audioUpThreshold, audioUpCnt);
    }  

    public boolean startAudioSaver(String path, int saverTypeMask, int saverSceneTypeMask) {
        return ThunderNative.startAudioSaver(path, saverTypeMask, saverSceneTypeMask);
    }

    public boolean stopAudioSaver() {
        return ThunderNative.stopAudioSaver();
    }

    public ThunderPublisher getPublisher() {
        return mPublisher;
    }
    
    public ThunderPublishRoom getPublishRoom() {
        return mPubRoom;
    }

    public ThunderPlayer getPlayer() {
        return mPlayer;
    }

    public void setExternalAudioProcessor(long eap) {
        ThunderLog.release("ycall-Java", "setExternalAudioProcessor %d", eap);

        ThunderNative.setExternalAudioProcessor(eap);
    }

    public void enableAudioPlaySpectrum(boolean on) {
        ThunderNative.enableAudioPlaySpectrum(on);
    }

    public void setAudioPlaySpectrumInfo(int outputBandCnt, int interval) {
        ThunderNative.setAudioPlaySpectrumInfo(outputBandCnt, interval);
    }

    public void enableAudioDataIndication(boolean on) {
        ThunderNative.enableAudioDataIndication(on);
    }
    
    // channel = 1 mono 2 stereo
    public void enableCapturePcmDataCallBack(boolean status, int sampleRate, int channel) {
        ThunderNative.enableCapturePcmDataCallBack(status, sampleRate, channel);
    }
    
    /**
     * Accepts sample rates 8000, 16000, 44100, 48000 or -1 and channel counts 1, 2 or -1; anything
     * else returns false without reaching native code. For example, 22050 Hz returns false, while
     * 48000 with channel 2 returns true.
     */
    public boolean enableRenderPcmDataCallBack(boolean status, int sampleRate, int channel) {
        if ((sampleRate == 44100 || sampleRate == 16000 || sampleRate == 48000 || sampleRate == 8000 || sampleRate == -1)
            && (channel == -1 || channel == 1 || channel == 2)) {
            ThunderNative.enableRenderPcmDataCallBack(status, sampleRate, channel);
            return true;
        }
        return false;
    }
    
    public void enableVoicePosition(boolean status) {
        ThunderNative.enableVoicePosition(status);
    }
    
    /**
     * Null data is ignored.
     */
    public void sendUserAppMsgData(byte[] data) {
        if (data == null) {
            return;
        }

        ThunderNative.sendUserAppMsgData(data);
    }

    /**
     * Dropped silently before init or after deInit.
     */
    public void setArgoConfig(HashMap<Integer, Integer> cfgMap) {
        if (mIsInited) {
            ThunderNative.setArgoConfig(cfgMap);
        }
    }
    
    public void setHttpsBinaryResponse(String url, byte[] data, int len, int httpCode, int errCode) {
        if (mIsInited) {
            ThunderNative.setHttpsBinaryResponse(url, data, len, httpCode, errCode);
        }
    }
    
    public void setHttpsTextResponse(String url, String data, int len, int httpCode, int errCode) {
        if (mIsInited) {
            ThunderNative.setHttpsTextResponse(url, data, len, httpCode, errCode);
        }
    }
    
    public int setPreviewRenderMode(int rendMode) {
        return ThunderNative.setPreviewRenderMode(rendMode);
    }
    
    /**
     * Always returns 0, whatever the native call does.
     */
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        ThunderNative.registerAudioFrameObserver(observer);
        return 0;
    }
    
    public int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        ThunderNative.setRecordingAudioFrameParameters(sampleRate, channel, mode, samplesPerCall);
        return 0;
    }
    
    public int setPlaybackAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        ThunderNative.setPlaybackAudioFrameParameters(sampleRate, channel, mode, samplesPerCall);
        return 0;
    }

    /**
     * Follows HashSet semantics: adding a present URL or removing an absent one gives -1,
     * otherwise 0. For example, adding "a" twice returns 0, then -1.
     */
    public int updateSrcStreamUrlSet(boolean isAdd, String url) {
        boolean succ = false;
        if (isAdd) {
            succ = mSrcStreamUrlSet.add(url);
        } else {
            succ = mSrcStreamUrlSet.remove(url);
        }

        return succ ? 0 : -1;  
    }

    /**
     * Records the uid's channel before subscribing, so mixing cleanup will not unsubscribe that
     * channel; always returns 0.
     */
    public int addSubscribe(String channelId, String UserId) {
        mSubscribeUid2RoomId.put(UserId, channelId);
        ThunderNative.subscribeBroadcast(channelId, UserId, true);

        HashSet<String> channelSet = new HashSet<String>();
        channelSet.add(channelId);
        return 0;
    }
    
    /**
     * Drops the uid mapping, then unsubscribes only if no mixing task's layout has a user in that
     * channel; always returns 0.
     */
    public int removeSubscribe(String channelId, String UserId) {
        mSubscribeUid2RoomId.remove(UserId);
		if (!isSetTranscodingTask(channelId)) {
        ThunderNative.subscribeBroadcast(channelId, UserId, false);
		}

        return 0;  
    }


    /**
     * Returns -2 for an invalid task id, -3 when removing from a task with no URL set, -1 when the
     * add or remove changed nothing, and 0 otherwise. When the task already has params, the result
     * is forced to 0.
     */
    public int updateTranscodingStreamUrlMap(String taskId, boolean isAdd, String url) {
        if (!isValidTranscoingTaskId(taskId)) {
            return -2;
        }
        boolean succ = false;
        HashSet<String> urlSet = mTranscodingStreamUrlMap.get(taskId);
        if (isAdd) {
            if (urlSet == null) {
                urlSet = new HashSet<String>();
            }
            succ = urlSet.add(url);
            // Stores a newly created set; for an existing set this just puts the same object back.
            mTranscodingStreamUrlMap.put(taskId, urlSet);
        } else {
            if (urlSet == null) {
                return -3;
            }
            succ = urlSet.remove(url);
        }

        // Gives an existing task its current URL set. Adding a duplicate URL therefore returns 0
        // for a task with params but -1 for one without.
        if (mTranscodingParamsMap.get(taskId) != null) {
            succ = true;
            mTranscodingParamsMap.get(taskId).transcodingStreamUrls = mTranscodingStreamUrlMap.get(taskId);
            ThunderLog.info("yrtc", "updateTranscodingStreamUrlMap user %s", mTranscodingParamsMap.get(taskId).userToString());
        }
        return succ ? 0 : -1;
    }

	// 合流任务增加或者删除
    public int updateTranscodingMap(String taskId, boolean isRemove, LiveTranscoding transcoding) {
        if (!isValidTranscoingTaskId(taskId)) {
            return -2;
        }
        boolean succ = true;
        if (isRemove) {
            succ= mTranscodingParamsMap.containsKey(taskId);
            if (!succ) {
                ThunderLog.info("ycall-Java", "can not find taskId %s", taskId);
                return -3;
            } else {
                // 取消预订阅
				updateTranscodingQuerySubScribe(true, mTranscodingParamsMap.get(taskId).usersLayout);
                mTranscodingParamsMap.remove(taskId);
            }
        } else {
            LiveTranscodingParams params = new LiveTranscodingParams();
            // Attaches the task's current URL set, which is null if no URL was added yet; later
            // URL updates refresh it through updateTranscodingStreamUrlMap.
            params.transcodingCofig = getTranscodingConfigJsonFromArgo(transcoding.getTransCodingMode());
            params.transcodingStreamUrls = mTranscodingStreamUrlMap.get(taskId);
            params.usersLayout = transcoding.getUsers();

			// When a layout is replaced, users in the old layout but not in the new one, matched
			// by roomId and uid, are unsubscribed first. For example, old {A@r1, B@r1} and new
			// {B@r1, C@r2} removes only A@r1; an empty or null new layout removes every old user.
			if (mTranscodingParamsMap.containsKey(taskId)) {
				LiveTranscodingParams originParams = mTranscodingParamsMap.get(taskId);
				ArrayList<LiveTranscoding.TranscodingUser> removeUsers = new ArrayList<LiveTranscoding.TranscodingUser>();
				if (params.usersLayout != null && params.usersLayout.size() != 0) {
					for (int i = 0; i < originParams.usersLayout.size(); i++) {
						LiveTranscoding.TranscodingUser oriUser = originParams.usersLayout.get(i);
						int j = 0;
						for (j = 0; j < params.usersLayout.size(); j++) {
							LiveTranscoding.TranscodingUser newUser = params.usersLayout.get(j);
							if (newUser.roomId.equals(oriUser.roomId) && newUser.uid.equals(oriUser.uid)) {
								break;
							}
						}

						// The inner loop reached the end without finding a match for this old
						// user.
						if (j == params.usersLayout.size()) {
							removeUsers.add(oriUser);
						}
					}
				} else {
					removeUsers.addAll(originParams.usersLayout);
				}
				updateTranscodingQuerySubScribe(true, removeUsers);
			}

            // Subscribes the new layout's users; keys that are already tracked are skipped, so
            // users kept from the old layout are not subscribed twice.
            updateTranscodingQuerySubScribe(false, params.usersLayout);

            ThunderLog.info("yrtc", "user layout %s",params.userToString());
            mTranscodingParamsMap.put(taskId, params);
        }

        return succ ? 0 : -1;
    }

    /**
     * For each tracked "uid@room" key in the notified room, records stream names of matching users
     * that were not seen before. A user matches by strUid, or by speakerUid as a decimal string
     * when strUid is empty. For example, key "1001@r9" with a stream in r9 that has an empty
     * strUid, speakerUid 1001 and name s1 adds s1 to that key's set on the first notify only.
     */
    public void handleTrancodingQuerySubscribeStream(ThunderNotification.StreamsNotify streamInfo) {
        boolean isNotify = false;
        HashSet<String> querySubscribeStream = new HashSet<String>();
        Iterator<Map.Entry<String, HashSet<String>>> iter = mTranscodingStreamNotify.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, HashSet<String>> entry = iter.next();
            String key = entry.getKey();
            // Keys are built in updateTranscodingQuerySubScribe as uid@channelId, so index 0 is
            // the uid and index 1 the room.
            String[] tmp = key.split("@");
            String uid = tmp[0];
            String rId = tmp[1];
            if (streamInfo.getRoomId().equals(rId)) {
                for (ThunderStream onestream : streamInfo.getStreams()) {
                    // 在合流指定列表里面
					String strUid = onestream.strUid.isEmpty() ? String.valueOf(onestream.speakerUid): onestream.strUid;
					if (uid.equals(strUid)) {
                        // 是新增流
                        if (!entry.getValue().contains(onestream.streamName)) {
                            isNotify = true;
                            querySubscribeStream.add(onestream.streamName);
                            entry.getValue().add(onestream.streamName);
                        }
                    }
                }
            }
        }

        if (isNotify && !querySubscribeStream.isEmpty()) {
        }
    }

    /**
     * When adding, issues one subscription for each new uid@room key and skips existing keys. When
     * removing, it acts only on tracked keys: it drops the key and unsubscribes unless the channel
     * is still needed.
     */
    private void updateTranscodingQuerySubScribe(boolean isRemove, ArrayList<LiveTranscoding.TranscodingUser> users) {
        String key = null;
        HashSet<String> channelSet = new HashSet<String>();

        for (LiveTranscoding.TranscodingUser puser: users) {
            String uid = puser.uid;
            String channelId = puser.roomId;

            key =  uid + "@" + channelId;
            if (!isRemove) {
                if (mTranscodingStreamNotify.containsKey(key)) {
                    continue;
                }
                
                HashSet<String> streamName = new HashSet<String>();
                mTranscodingStreamNotify.put(key, streamName);
                ThunderNative.subscribeBroadcast(channelId, uid, true);
                channelSet.add(channelId);
            } else {
                if (mTranscodingStreamNotify.containsKey(key)) {
                    mTranscodingStreamNotify.remove(key);
                    // The check is made per channel, so any direct subscription in that channel,
                    // for any uid, or the joined room, keeps this user subscribed too.
                    if (mSubscribeUid2RoomId.containsValue(channelId) || channelId.equals(mRoomId)) {
                        continue;
                    }
                    ThunderNative.subscribeBroadcast(channelId, uid, false);
                }
            }
        }
        if (!channelSet.isEmpty()) {
        }
    }

    /**
     * Returns the native config string unchanged, which may be null or empty; only a non-empty one
     * is logged.
     */
    private String getTranscodingConfigJsonFromArgo(int mode) {
        String streamCfgJson = ThunderNative.getTranscodingCfgByMode(mode);
        if (streamCfgJson != null && streamCfgJson.length() > 0) {
            ThunderLog.info("yrtc", "getTranscodingConfigJsonFromArgo %s", streamCfgJson);
        }
        return streamCfgJson;
    }

    /**
     * Called by leaveRoom; direct subscriptions and mRoomId are kept.
     */
    private void resetParamsStatus() {
        mSrcStreamUrlSet.clear();
        mTranscodingStreamUrlMap.clear();
        mTranscodingParamsMap.clear();
        mTranscodingStreamNotify.clear();
    }

    /**
     * A valid id has 1 to 20 characters, all ASCII letters or digits. For example, "task01"
     * passes, "task-01" fails on the '-' and a 21-character id fails on length.
     */
    private boolean isValidTranscoingTaskId(String taskId) {
        if (taskId == null || taskId.isEmpty()){
            return false;
        }

        int tIdLen = taskId.length();

        if (tIdLen > 20) 
            return false;

        int charCnt = 0;

        for (int i = 0; i < tIdLen; i++) {
            // Any non-ASCII character, including each half of a surrogate pair, stays uncounted,
            // so the final comparison fails.
            int ch = Character.codePointAt(taskId, i);

            if (ch >= 0x30 && ch <= 0x39) {//0---9
                charCnt++;
            } else if (ch >= 0x41 && ch <= 0x5a) {//A---Z
                charCnt++;
            } else if (ch >= 0x61 && ch <= 0X7A) {//a---z
                charCnt++;
            }
        }

        // True only when every character fell in one of the three ranges.
        return charCnt == tIdLen ;   
    }

	/**
	 * True when any stored task's layout has a user in channelId; null params and empty layouts
	 * are skipped.
	 */
	private boolean isSetTranscodingTask(String channelId) {
		if (mTranscodingParamsMap == null || mTranscodingParamsMap.isEmpty()) {
			return false;
		}

		Iterator<Map.Entry<String, LiveTranscodingParams>> iter = mTranscodingParamsMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, LiveTranscodingParams> entry = iter.next();
			LiveTranscodingParams tmp = entry.getValue();

			if (tmp == null)
				continue;

			ArrayList<LiveTranscoding.TranscodingUser> userList = tmp.usersLayout;

			if (userList == null || userList.isEmpty())
				continue;

			for (LiveTranscoding.TranscodingUser user : userList) {
				if (user.roomId.equals(channelId)) {
					return true;
				}
			}
		}

		return false;
	}
}
