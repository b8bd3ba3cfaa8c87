package com.pelmezo.livesdk.helper;

/**
 * Uids as the app sees them: the decimal string of the engine's numeric uid.
 */
public class UidMap {
    public static String getStringUid(long uid) {
        return String.valueOf(uid);
    }
}
