package com.pelmezo.livesdk.video;

import com.pelmezo.livesdk.video.serviceConfig.VideoConfigManager;

/**
 * Loads the video settings into VideoConfigManager.
 */
public class ThunderVideoConfig {
    /**
     * Loads on a thread of its own, so the caller does not wait; a manager asked before that ends
     * loads on the asking thread.
     */
    public void AsyncLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VideoConfigManager.instance().load();
            }
        }, "ThunderVideoConfig").start();
    }
}
