/*
 * Keeps the latest battery notice as a query-string fragment in a static field shared by every
 * instance, so both stat getters return whatever any registered instance last received. The
 * mRegistered flag guards register and unRegister, so repeated calls add the receiver at most once
 * per instance and remove it only when it was added.
 */
package com.pelmezo.livesdk.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Gathers the device's battery level and temperature while registered; the engine appends them to
 * its anchor and audience stat strings. Before any battery notice the fields are left out.
 */
public class ThunderVideoHiidoUtil extends BroadcastReceiver {
    private static String sDeviceStat = "";
    private final Context mContext;
    private boolean mRegistered = false;

    public ThunderVideoHiidoUtil(Context context) {
        mContext = context;
    }

    public synchronized void register() {
        if (!mRegistered) {
            mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mRegistered = true;
        }
    }

    public synchronized void unRegister() {
        if (mRegistered) {
            mContext.unregisterReceiver(this);
            mRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        synchronized (ThunderVideoHiidoUtil.class) {
            // Level is turned into a percentage and temperature arrives in tenths of a degree:
            // level 45 of scale 50 with temperature 312 gives &battery=90&temperature=31.2. The
            // class lock matches the one the static synchronized getters take.
            sDeviceStat = "&battery=" + (level * 100 / scale) + "&temperature=" + (temperature / 10.0f);
        }
    }

    public static synchronized String getAnchorStatInfo() {
        return sDeviceStat;
    }

    public static synchronized String getAudienceStatInfo() {
        return sDeviceStat;
    }
}
