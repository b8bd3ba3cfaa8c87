package com.yy.argo.ex;

import android.content.Context;
import android.util.Log;

public final class LoadLibraryUtils {

    /**
     * Loads the named native library; false, with a log line, when it can't be loaded.
     */
    public static boolean loadLibrary(Context context, String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable t) {
            Log.e(Argo.TAG, String.format("loadLibrary %s failed: %s", name, t));
            return false;
        }
    }
}
