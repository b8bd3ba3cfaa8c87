package com.yy.gslbsdk.statistic;

import java.util.Map;

/**
 * Stand-in for the HTTP-DNS client's statistics (not served).
 */
public class StatisticMgr {
    public interface IGslbStatistic {
        void onStatistic(Map<String, String> data);
    }
}
