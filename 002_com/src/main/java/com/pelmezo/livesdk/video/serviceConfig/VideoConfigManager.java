package com.pelmezo.livesdk.video.serviceConfig;

import com.yy.mediaframework.CameraPreviewConfig;
import com.yy.mediaframework.base.VideoEncoderConfig;
import com.yy.mediaframework.base.VideoEncoderType;
import com.yy.mediaframework.inteligence.common.ResolutionModifyConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The video settings the engine asks for, from a small built-in table with one row per video
 * level (the mode, kept within the table). Sizes are portrait. Asking for an encoder config makes
 * its level the current one, whose resolution-modify list steps down through the lower levels.
 */
public class VideoConfigManager {
    /** Per level: width, height, frame rate, lowest frame rate, bitrate and lowest bitrate in bps. */
    private static final int[][] LEVELS = {
            {272, 480, 15, 10, 400000, 200000},
            {368, 640, 15, 10, 600000, 300000},
            {544, 960, 24, 15, 1200000, 600000},
            {720, 1280, 24, 15, 2000000, 1000000},
    };
    private static final int DEFAULT_LEVEL = 1;
    private static final VideoEncoderType ENCODER_TYPE = VideoEncoderType.HARD_ENCODER_H264;
    /** The play type of interactive calls, which wants low delay. */
    private static final int LOW_DELAY_PLAY_TYPE = 1;
    private static final int MODIFY_INTERVAL_SECS = 5;
    /** Stream codecs with a hardware-decoding view (view type 1): H.264 and H.265. */
    private static final int CODEC_H264 = 1;
    private static final int CODEC_H265 = 2;
    private static final boolean PREVIEW_SHARE_CTX = true;
    private static final boolean USE_GL_CLEAR = true;

    private static final VideoConfigManager sInstance = new VideoConfigManager();
    private List<List<ResolutionModifyConfig>> mModifyConfigs;
    private int mCurrentLevel = DEFAULT_LEVEL;
    private boolean mHardDecodeDisabled = false;

    public static VideoConfigManager instance() {
        return sInstance;
    }

    /**
     * Builds the resolution-modify lists of every level from the table, once.
     */
    public synchronized void load() {
        if (mModifyConfigs != null) {
            return;
        }
        mModifyConfigs = new ArrayList<>();
        for (int level = 0; level < LEVELS.length; level++) {
            List<ResolutionModifyConfig> steps = new ArrayList<>();
            for (int i = level; i >= 0; i--) {
                steps.add(new ResolutionModifyConfig(LEVELS[i][0], LEVELS[i][1], LEVELS[i][5], LEVELS[i][4],
                        LEVELS[i][3], LEVELS[i][2], ENCODER_TYPE, ""));
            }
            mModifyConfigs.add(steps);
        }
    }

    private static int toLevel(int mode) {
        return Math.max(0, Math.min(LEVELS.length - 1, mode));
    }

    public synchronized VideoEncoderConfig getVideoEncodeConfigByType(int playType, int mode) {
        mCurrentLevel = toLevel(mode);
        int[] row = LEVELS[mCurrentLevel];
        VideoEncoderConfig config = new VideoEncoderConfig();
        config.mEncodeWidth = row[0];
        config.mEncodeHeight = row[1];
        config.mFrameRate = row[2];
        config.mBitRate = row[4];
        config.mEncodeType = ENCODER_TYPE;
        return config;
    }

    public CameraPreviewConfig getCameraPreviewConfigByType(int playType, int previewMode) {
        int[] row = LEVELS[toLevel(previewMode)];
        CameraPreviewConfig config = new CameraPreviewConfig(0);
        config.mCaptureResolutionWidth = row[0];
        config.mCaptureResolutionHeight = row[1];
        config.mCaptureFrameRate = row[2];
        return config;
    }

    public boolean checkLowDelayByType(int playType) {
        return playType == LOW_DELAY_PLAY_TYPE;
    }

    public synchronized int getCurrentVideoLevel() {
        return mCurrentLevel;
    }

    public synchronized List<ResolutionModifyConfig> getCurrentModifyConfig() {
        load();
        return mModifyConfigs.get(mCurrentLevel);
    }

    public int getCurrentIntervalSecs() {
        return MODIFY_INTERVAL_SECS;
    }

    /**
     * Beauty work grows with the video level: the higher the level, the stronger the phone it
     * was chosen for.
     */
    public synchronized int getCurrentBeautifyLevel() {
        return mCurrentLevel;
    }

    public boolean getPreviewShareCtxSupport() {
        return PREVIEW_SHARE_CTX;
    }

    public boolean getUseClear() {
        return USE_GL_CLEAR;
    }

    /**
     * 1 (the hardware-decoding view) for H.264 and H.265 until hardware decoding is disabled,
     * otherwise 0 (the software one).
     */
    public synchronized int getPlayViewTypeFromStream(int streamCodec) {
        if (!mHardDecodeDisabled && (streamCodec == CODEC_H264 || streamCodec == CODEC_H265)) {
            return 1;
        }
        return 0;
    }

    public synchronized void disableHardDecode(boolean disable) {
        mHardDecodeDisabled = disable;
    }
}
