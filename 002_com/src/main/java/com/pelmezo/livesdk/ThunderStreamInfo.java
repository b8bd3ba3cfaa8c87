package com.pelmezo.livesdk;

/**
 * One stream of a ThunderStreamLineInfo.
 */
public class ThunderStreamInfo {
}
