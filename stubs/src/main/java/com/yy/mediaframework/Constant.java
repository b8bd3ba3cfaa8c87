package com.yy.mediaframework;

/**
 * Stand-in for the media framework's constants (not served).
 */
public class Constant {
    public enum MultiLianmaiMode {
        NormalMode
    }
}
