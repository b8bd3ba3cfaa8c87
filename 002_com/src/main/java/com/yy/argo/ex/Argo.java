package com.yy.argo.ex;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Map;

/**
 * The static block loads the native library as soon as the class is initialised, before init or
 * any native method runs. When that fails, init tries again through LoadLibraryUtils.
 */
public final class Argo {

    static {
        try {
            System.loadLibrary("argo");
        } catch (UnsatisfiedLinkError e) {
            // init tries again and answers false.
        }
    }

    /**
     * Returns false and logs when LoadLibraryUtils reports that "argo" could not be loaded.
     */
    public static boolean init(Context context) {
        if (!LoadLibraryUtils.loadLibrary(context, "argo")) {
            Log.e(TAG, "load argo failed");
            return false;
        }
        return true;
    }

    public interface Completion {
        void onArgoQuery(String traceId, int code, String resp, Map<String, String> result);
    }

    public static native String query(@NonNull String module, @NonNull Map<String, String> profiles,
                                      @NonNull Map<String, String> headers, Completion completion);

    public static native void stop();


    public static String TAG = "Argo";
}
