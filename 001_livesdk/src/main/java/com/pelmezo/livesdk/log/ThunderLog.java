package com.pelmezo.livesdk.log;

import android.util.Log;

/**
 * The SDK's log lines, written to android.util.Log. A format is applied only when arguments are
 * given, since callers also pass ready text that may hold '%'.
 */
public class ThunderLog {
    private static final String TAG = "ThunderLog";

    public static boolean isInfoValid() {
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, text(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, text(format, args));
    }

    public static void release(String tag, String format, Object... args) {
        Log.i(tag, text(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, text(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, text(format, args));
    }

    private static String text(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
