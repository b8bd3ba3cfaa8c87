/*
 * Wraps an HTTP DNS (GSLB) service for hostname lookups and returns the results as byte strings.
 * initService must run first: it creates the shared service instance and attaches statistic and
 * event listeners that forward to the log. dnsGetByNameWithHost and dnsSetPreResolveHosts return
 * early while that instance is null. destroyService tears it down and clears the reference.
 */
package com.pelmezo.livesdk.helper;

import android.content.Context;

import com.pelmezo.livesdk.log.ThunderLog;
import com.yy.gslbsdk.DnsResultInfo;
import com.yy.gslbsdk.GslbEvent;
import com.yy.gslbsdk.HttpDnsService;
import com.yy.gslbsdk.statistic.StatisticMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GSLBMethod {
    private static final String TAG = "GSLBMethod";
    private HttpDnsService mService = null;

    public void init() {

    }

    /**
     * The context is cast to Context, so callers must pass an Android Context or a
     * ClassCastException is thrown.
     */
    public void initService(Object context) {
        mService = HttpDnsService.getService((Context) context, "YOUR_GSLB_APP_ID", null, null, "");
        mService.setLogEnabled(true);
        mService.setGslbStatistic(new StatisticMgr.IGslbStatistic() {
            @Override
            public void onStatistic(Map<String, String> data) {
                if (ThunderLog.isInfoValid()) {
                    ThunderLog.info("gslb", String.format("GslbStatistic: %s", data.toString()));
                }
            }
        });

        mService.setGslbEventMessager(new GslbEvent.GslbEventListener() {
            @Override
            public void onMessage(String message) {
                if (ThunderLog.isInfoValid()) {
                    ThunderLog.info(TAG, "%s", message);
                }
            }
        });
        ThunderLog.warn(TAG, "initService %s", mService);
    }

    public void destroyService() {
        ThunderLog.warn(TAG, "destroyService");
        HttpDnsService.destroyService();
        // With the reference cleared, later lookups take the not-initialized path until
        // initService runs again.
        mService = null;
    }

    // Result format: "success|ip1,ip2," or "fail|<errorCode>"
    public byte[] dnsGetByNameWithHost(String host) {
        String ret = "";
        if (mService == null) {
            ThunderLog.warn(TAG, "dnsGetByNameWithHost GSLB service not init");
            // With no service, the result is an empty byte array rather than a success or fail
            // string.
            return ret.getBytes();
        }
        if (ThunderLog.isInfoValid()) {
            ThunderLog.info(TAG, "dnsGetByNameWithHost host=%s", host);
        }

        DnsResultInfo res = mService.getIpsByHost(host);
        if (res.mErrorCode == 0) {
            ret += "success|";
            for (String ip : res.mIps) {
                ret += (ip + ",");
            }
        } else {
            ret += ("fail|" + res.mErrorCode);
        }
        ThunderLog.release(TAG, "dnsGetByNameWithHost ret=%s", ret);
        // getBytes encodes with the platform default charset.
        return ret.getBytes();
    }

    public void dnsSetPreResolveHosts(String hosts) {
        if (mService == null) {
            ThunderLog.warn(TAG, "dnsSetPreResolveHosts GSLB service not init");
            return;
        }
        // The pipe is escaped because split takes a regex, so "a.com|b.com" gives two hosts, and
        // trailing empty entries are dropped. The list is then copied into a resizable ArrayList.
        String[] hostArray = hosts.split("\\|");
        List<String> hostList = Arrays.asList(hostArray);

        mService.setPreResolveHosts(new ArrayList<String>(hostList));
        if (ThunderLog.isInfoValid()) {
            ThunderLog.info(TAG, "dnsSetPreResolveHosts host=%s", hosts);
        }
    }
}
