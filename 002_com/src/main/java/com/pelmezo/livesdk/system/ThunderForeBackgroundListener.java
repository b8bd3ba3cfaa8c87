/*
 * Counts the started activities of the whole application and tells the engine through
 * ThunderNative only when that count goes from zero to one (foreground) or from one back to zero
 * (background). init registers the listener with the Application and fini removes it; between
 * those calls each activity start and stop moves the count.
 */
package com.pelmezo.livesdk.system;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.pelmezo.livesdk.helper.ThunderNative;
import com.pelmezo.livesdk.log.ThunderLog;

/**
 * Watches the app's activities between init and fini and tells the engine when the app goes to
 * the background (no activity started) and back to the foreground.
 */
public class ThunderForeBackgroundListener implements Application.ActivityLifecycleCallbacks {
    private final Application mApplication;
    /**
     * Two started activities stopping one after the other report background only after the second
     * stop, since only the 0 to 1 and 1 to 0 edges reach the engine.
     */
    private int mStartedCount = 0;

    public ThunderForeBackgroundListener(Context context) {
        mApplication = (Application) context.getApplicationContext();
    }

    public void init() {
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    public void fini() {
        mApplication.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedCount++ == 0) {
            ThunderLog.release("ycall-Java", "app foreground");
            ThunderNative.onAppForegroundChanged(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The greater-than-zero check keeps the count from going negative when a stop arrives for
        // an activity that was started before init registered the listener.
        if (mStartedCount > 0 && --mStartedCount == 0) {
            ThunderLog.release("ycall-Java", "app background");
            ThunderNative.onAppForegroundChanged(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
