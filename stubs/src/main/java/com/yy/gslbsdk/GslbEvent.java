package com.yy.gslbsdk;

/**
 * Stand-in for the HTTP-DNS client's event messages (not served).
 */
public class GslbEvent {
    public interface GslbEventListener {
        void onMessage(String message);
    }
}
