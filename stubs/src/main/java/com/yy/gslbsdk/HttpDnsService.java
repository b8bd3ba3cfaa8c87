package com.yy.gslbsdk;

import android.content.Context;
import android.util.Log;

import com.yy.gslbsdk.statistic.StatisticMgr;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the HTTP-DNS client of a server (not served): a small replacement that resolves
 * through the system resolver. Pre-resolved hosts are kept and answered from; its listeners hear
 * of each resolve.
 */
public class HttpDnsService {
    private static final String TAG = "HttpDnsService";
    /** The code of a name that does not resolve. */
    public static final int ERROR_UNRESOLVED = 3;

    private static HttpDnsService sService;

    private final Map<String, String[]> mResolved = new ConcurrentHashMap<>();
    private volatile boolean mLogEnabled;
    private volatile StatisticMgr.IGslbStatistic mStatistic;
    private volatile GslbEvent.GslbEventListener mEventListener;

    public static synchronized HttpDnsService getService(Context context, String appId, String devId,
            String accountId, String country) {
        if (sService == null) {
            sService = new HttpDnsService();
        }
        return sService;
    }

    public static synchronized void destroyService() {
        sService = null;
    }

    public void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    public void setGslbStatistic(StatisticMgr.IGslbStatistic statistic) {
        mStatistic = statistic;
    }

    public void setGslbEventMessager(GslbEvent.GslbEventListener listener) {
        mEventListener = listener;
    }

    /** Resolves the hosts ahead, off the caller's thread. */
    public void setPreResolveHosts(final ArrayList<String> hosts) {
        message("preResolveHosts " + hosts);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String host : hosts) {
                    resolve(host);
                }
            }
        }, "gslb-preresolve").start();
    }

    public DnsResultInfo getIpsByHost(String host) {
        DnsResultInfo info = new DnsResultInfo();
        String[] ips = mResolved.get(host);
        if (ips == null) {
            ips = resolve(host);
        }
        if (ips == null) {
            info.mErrorCode = ERROR_UNRESOLVED;
        } else {
            info.mIps = ips;
        }
        return info;
    }

    private String[] resolve(String host) {
        long start = System.currentTimeMillis();
        String[] ips = null;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            ips = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                ips[i] = addresses[i].getHostAddress();
            }
            mResolved.put(host, ips);
        } catch (UnknownHostException e) {
            message("resolve " + host + " failed: " + e.getMessage());
        }
        StatisticMgr.IGslbStatistic statistic = mStatistic;
        if (statistic != null) {
            Map<String, String> data = new HashMap<>();
            data.put("host", host);
            data.put("code", String.valueOf(ips == null ? ERROR_UNRESOLVED : 0));
            data.put("cost", String.valueOf(System.currentTimeMillis() - start));
            statistic.onStatistic(data);
        }
        return ips;
    }

    private void message(String message) {
        if (mLogEnabled) {
            Log.i(TAG, message);
        }
        GslbEvent.GslbEventListener listener = mEventListener;
        if (listener != null) {
            listener.onMessage(message);
        }
    }
}
