package com.pelmezo.livesdk;

/**
 * The room an app publishes to, as ThunderAPI hands it out.
 */
public interface ThunderPublishRoom {
}
