/*
 * Registers itself for connectivity broadcasts between init and fini. On each broadcast it asks
 * ConnectivityManager for the active network and passes that network's type, or -1, to the engine
 * through ThunderNative. fini must come after init, since Android throws when a receiver that was
 * never registered is unregistered.
 */
package com.pelmezo.livesdk.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelmezo.livesdk.helper.ThunderNative;
import com.pelmezo.livesdk.log.ThunderLog;

/**
 * Watches connectivity between init and fini and tells the engine the active network's type
 * (a ConnectivityManager TYPE_ value), or -1 when no network is connected.
 */
public class ThunderNetStateService extends BroadcastReceiver {
    private final Context mContext;

    public ThunderNetStateService(Context context) {
        mContext = context;
    }

    public void init() {
        mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void fini() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null network and a disconnected one both become -1, so Wi-Fi reaches the engine as
        // TYPE_WIFI (1) and a phone with no network as -1.
        int netType = info != null && info.isConnected() ? info.getType() : -1;
        ThunderLog.release("ycall-Java", "net state %d", netType);
        ThunderNative.onNetStateChanged(netType);
    }
}
