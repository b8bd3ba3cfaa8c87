package com.pelmezo.livesdk;

/**
 * The publisher side of the engine, which ThunderAPI creates and hands out.
 */
public class ThunderPublisher {
}
