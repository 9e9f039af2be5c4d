/*
 * Reuses the Best Photo touch listener, whose zoom control type this class cannot be, by handing
 * it an adapter that forwards each zoom call to the Eraser's ArcZoomControl. The tap callback is
 * set through the same parent method.
 */
package com.arcsoft.magicshotstudio.ui.picclear.zoom;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The Eraser's touch listener: the Best Photo listener's taps, pans, pinches and double taps,
 * driving the Eraser's own zoom control.
 */
public class ArcTouchListener extends com.arcsoft.magicshotstudio.ui.bestphoto.photoview.ArcTouchListener {

    /**
     * An empty sub-interface, so Eraser code can pass a callback under its own type.
     */
    public static interface MySingleTapUpCallback extends MyTapUpCallback {
    }

    private final Context mContext;

    public ArcTouchListener(Context context) {
        super(context);
        // Kept because the adapter made in setZoomControl needs a Context.
        mContext = context;
    }

    public void setZoomControl(final ArcZoomControl control) {
        // Only the methods overridden here reach the Eraser control; any other call the parent
        // makes runs on the adapter's own state, so a new call must be forwarded here.
        super.setZoomControl(new com.arcsoft.magicshotstudio.ui.bestphoto.photoview.ArcZoomControl(mContext) {
            @Override
            public void zoom(float factor, float x, float y) {
                control.zoom(factor, x, y);
            }

            @Override
            public void pan(float x, float y) {
                control.pan(x, y);
            }

            @Override
            public void setEdgeEffectEnabled(boolean enable) {
                control.setEdgeEffectEnabled(enable);
            }

            @Override
            public void stopZoomEdgeEffect() {
                control.stopZoomEdgeEffect();
            }

            @Override
            public void updatePan(MotionEvent event, int width, int height) {
                control.updatePan(event, width, height);
            }

            @Override
            public void doubleTapZoom(float x, float y) {
                control.doubleTapZoom(x, y);
            }
        });
    }

    public void setMySingleTapUpCallback(MySingleTapUpCallback callback) {
        setMyTapUpCallback(callback);
    }
}
