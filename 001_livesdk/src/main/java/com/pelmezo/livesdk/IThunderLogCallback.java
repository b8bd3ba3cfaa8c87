package com.pelmezo.livesdk;

/**
 * The app's receiver of the native engine's log lines, handed to it by ThunderAPI.enableLog.
 */
public interface IThunderLogCallback {
}
