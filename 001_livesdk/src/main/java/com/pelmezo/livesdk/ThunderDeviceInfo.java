package com.pelmezo.livesdk;

import android.content.Context;
import android.os.Build;

/**
 * What the SDK knows of the device and the app, handed to the native engine at init.
 */
public class ThunderDeviceInfo {
    public String appPackageName;
    public String model;
    public String manufacturer;
    public String osVersion;
    public int sdkInt;

    public ThunderDeviceInfo(Context context) {
        appPackageName = context.getPackageName();
        model = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        osVersion = Build.VERSION.RELEASE;
        sdkInt = Build.VERSION.SDK_INT;
    }
}
