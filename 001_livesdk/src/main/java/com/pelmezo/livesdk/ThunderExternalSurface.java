package com.pelmezo.livesdk;

import android.view.Surface;

/**
 * Android 主动推视频流的 Surface
 */

public class ThunderExternalSurface {
    public static final int EXTERNAL_SURFACE_CREATED_EVENT = 1;	//surface创建
    public static final int EXTERNAL_SURFACE_CHANGED_EVENT = 2;	//surface属性修改，比如surface大小
    public static final int EXTERNAL_SURFACE_DESTROYED_EVENT = 3;	//surface销毁

    /**
     * Holds one of the EXTERNAL_SURFACE_*_EVENT constants above.
     */
    public int event;							//1. created 2. changed 3.destroy
    public Surface mSurface;					//使用者的surface
    /**
     * Size in pixels of the caller's surface.
     */
    public int mSurfaceWidth;                                        // 预览surface 宽
    public int mSurfaceHeight;                                       // 预览surface 高
}
