package com.pelmezo.livesdk;

/**
 * The player side of the engine, which ThunderAPI creates and hands out.
 */
public class ThunderPlayer {
}
