package com.yy.gslbsdk;

/**
 * Stand-in for the HTTP-DNS client's answer (not served): 0 and the addresses, or an error code.
 */
public class DnsResultInfo {
    public int mErrorCode;
    public String[] mIps = new String[0];
}
