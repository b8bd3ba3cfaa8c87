package com.yy.platform.baseservice;

import android.content.Context;

/**
 * Stand-in for the base service library's loader (not served): it keeps the app context it is
 * given; the service library's native part can't be had.
 */
public class YYServiceCore {
    private static Context sAppContext;

    public static void loadLib(Context context) {
        sAppContext = context.getApplicationContext();
    }
}
