package com.pelmezo.livesdk;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * The view an app shows the local camera preview in: it holds the surface the preview draws on.
 */
public class ThunderPreviewView extends FrameLayout {
    private final SurfaceView mSurfaceView;

    public ThunderPreviewView(Context context) {
        super(context);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }
}
