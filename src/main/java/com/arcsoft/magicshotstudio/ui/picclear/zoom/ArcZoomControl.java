/*
 * Keeps a ZoomState in step with pinch, drag and double-tap gestures. That state holds the zoom, a
 * normalized pan centre (0.5 means centred) and the edge-effect direction and offsets. zoom and
 * pan change the state, clamp it to limits that depend on the zoom and on the ArcAspectQuotient,
 * and set edge-effect flags when a limit is hit; the WithoutEdgeEffect variants change the state
 * without setting flags. The class observes the aspect quotient and clamps again when it changes.
 * A double-tap runs a Handler animation in 25% steps every 10 ms, centred on mPointF, which
 * updatePan computes from the touch and from the Eraser host. setAspectQuotient must be called
 * before any zoom or pan.
 */
package com.arcsoft.magicshotstudio.ui.picclear.zoom;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.arcsoft.magicshotstudio.Eraser;

import java.util.Observable;
import java.util.Observer;

public class ArcZoomControl implements Observer {

    /**
     * Pinch zoom is clamped to the range 1..3; the double-tap animation uses 1..2.5.
     */
    private static final float MIN_ZOOM = 1f;

    private static final float MAX_ZOOM = 3f;

    private static final float MIN_DOUBLE_TAP_FACTOR = 1f;

    /**
     * Upper target of the double-tap zoom-in, kept below MAX_ZOOM.
     */
    public static final float MAX_DOUBLE_TAP_FACTOR = 2.5f;

    private final ZoomState mState = new ZoomState();

    private float mPanMinX;
    private float mPanMaxX;
    private float mPanMinY;
    private float mPanMaxY;

    private ArcAspectQuotient mAspectQuotient = null;

    private float mDoubleZoomInXPosition;
    private float mDoubleZoomInYPosition;

    /**
     * true makes the animation step down toward 1; false makes it step up toward
     * MAX_DOUBLE_TAP_FACTOR.
     */
    private boolean mDoubleTapZoomInOrOut = false;
    /**
     * Zoom of the current animation frame; each frame reloads it from mState before stepping.
     */
    private float mDoubleZoomFactor;

    /** normalized focus point used by double-tap zoom */
    private PointF mPointF = new PointF(0.5f, 0.5f);

    private Context mContext = null;

    private static final float ESPINON = (float)1e-6;

    /**
     * context must be an Eraser, since updatePan casts it without a check.
     */
    public ArcZoomControl(Context context)
    {
        mDoubleZoomInXPosition = 0f;
        mDoubleZoomInYPosition = 0f;
        mDoubleZoomFactor = 1f;
        mContext = context;
    }

    /**
     * Detaches from any previous quotient, so only the current one triggers update. A null
     * argument throws at addObserver.
     */
    public void setAspectQuotient(ArcAspectQuotient aspectQuotient) {
        if (mAspectQuotient != null) {
            mAspectQuotient.deleteObserver(this);
        }

        mAspectQuotient = aspectQuotient;
        mAspectQuotient.addObserver(this);
    }

    public ZoomState getZoomState() {
        return mState;
    }

    /**
     * Multiplies the zoom by scale and shifts the pan so the content under the normalized point
     * (x, y) stays under it. It then clamps the pan quietly and notifies observers.
     */
    public void zoom(float scale, float x, float y) {
        final float aspectQuotient = mAspectQuotient.get();
        final float prevX = mState.getZoomX(aspectQuotient);
        final float prevY = mState.getZoomY(aspectQuotient);
        mState.setZoom(mState.getZoom() * scale);
        limitZoom();
        final float newX = mState.getZoomX(aspectQuotient);
        final float newY = mState.getZoomY(aspectQuotient);
        // Example: prevX 1, newX 2, x 1 gives pan += 0.5*(1-0.5) = 0.25, so a centred pan of 0.5
        // becomes 0.75.
        mState.setPanX(mState.getPanX()
                + (x - 0.5f) * (1 / prevX - 1 / newX));
        mState.setPanY(mState.getPanY()
                + (y - 0.5f) * (1 / prevY - 1 / newY));
        // A zoom out can leave the pan past the new limits, so it is clamped, without a glow.
        limitPanWithoutEdgeEffect();
        mState.notifyObservers();
    }

    /**
     * update zoom without edge effect
     */
    public void zoomWithoutEdgeEffect(float scale, float x, float y) {
        final float aspectQuotient = mAspectQuotient.get();
        final float prevX = mState.getZoomX(aspectQuotient);
        final float prevY = mState.getZoomY(aspectQuotient);
        // Here scale is the absolute target zoom, not a factor: passing 2 sets the zoom to 2
        // whatever it was.
        mState.setZoom(scale);
        limitZoomWithoutEdgeEffect();
        final float newX = mState.getZoomX(aspectQuotient);
        final float newY = mState.getZoomY(aspectQuotient);
        mState.setPanX(mState.getPanX()
                + (x - 0.5f) * (1 / prevX - 1 / newX));
        mState.setPanY(mState.getPanY()
                + (y - 0.5f) * (1 / prevY - 1 / newY));
        mState.notifyObservers();
    }

    /**
     * @param dx
     *            change in X coordinate of the pan position.
     * @param dy
     *            change in Y coordinate of the pan position.
     */
    public void pan(float dx, float dy) {
        final float aspectQuotient = mAspectQuotient.get();
        // Converts the drag from view fractions into content units. At zoomX 2, dx 0.1 moves the
        // pan by 0.05.
        dx /= mState.getZoomX(aspectQuotient);
        dy /= mState.getZoomY(aspectQuotient);
        float panx = mState.getPanX() + dx;
        float pany = mState.getPanY() + dy;
        mState.setPanX(panx);
        mState.setPanY(pany);
        // The offset stored is the requested one, before limitPan clamps the pan.
        mState.setEffectOffset_X(dx);
        mState.setEffectOffset_Y(dy);
        limitPan();
        mState.notifyObservers();
    }

    /**
     * update pan without edge effect
     */
    public void panWithoutEdgeEffect(float dx, float dy) {
        final float aspectQuotient = mAspectQuotient.get();
        dx /= mState.getZoomX(aspectQuotient);
        dy /= mState.getZoomY(aspectQuotient);
        float panx = mState.getPanX() + dx;
        float pany = mState.getPanY() + dy;
        mState.setPanX(panx);
        mState.setPanY(pany);
        limitPanWithoutEdgeEffect();
        mState.notifyObservers();
    }

    /**
     * Half of the uncovered content fraction. Zoom 2 gives 0.5*(1/2) = 0.25, so pan stays in
     * [0.25, 0.75]. Zoom 1 gives 0, which locks pan at 0.5, and a negative result for zoom below 1
     * is floored to 0.
     */
    private float getMaxPanDelta(float zoom) {
        return Math.max(0f, 0.5f * ((zoom - 1f) / zoom));
    }

    /**
     * Zooming below 1 requests the edge effect on all four sides before clamping. Any zoom at or
     * above 1 stops the zoom edge effect.
     */
    private void limitZoom() {
        if (mState.getZoom() < MIN_ZOOM) {
            // edge effect on all four sides (left | top | right | bottom)
            mState.setEffectDirection(EdgeView.DIR_LEFT | EdgeView.DIR_TOP | EdgeView.DIR_RIGHT | EdgeView.DIR_BOTTOM);
            mState.setZoom(MIN_ZOOM);
        } else if (mState.getZoom() > MAX_ZOOM) {
            mState.setZoom(MAX_ZOOM);
            stopZoomEdgeEffect();
        } else {
            stopZoomEdgeEffect();
        }
    }

    /**
     * stop zoom edge effect
     */
    public void stopZoomEdgeEffect() {
        mState.stopZoomEdgeEffect();
    }

    private void updatePanLimits() {
        final float aspectQuotient = mAspectQuotient.get();
        final float zoomX = mState.getZoomX(aspectQuotient);
        final float zoomY = mState.getZoomY(aspectQuotient);
        mPanMinX = 0.5f - getMaxPanDelta(zoomX);
        mPanMaxX = 0.5f + getMaxPanDelta(zoomX);
        mPanMinY = 0.5f - getMaxPanDelta(zoomY);
        mPanMaxY = 0.5f + getMaxPanDelta(zoomY);
    }

    /**
     * Clamps the pan to the current limits and builds a bitmask of the sides that were hit, for
     * EdgeView.
     */
    private void limitPan() {
        int direction = 0;
        final float aspectQuotient = mAspectQuotient.get();
        final float zoomX = mState.getZoomX(aspectQuotient);
        final float zoomY = mState.getZoomY(aspectQuotient);
        final float minX = 0.5f - getMaxPanDelta(zoomX);
        final float maxX = 0.5f + getMaxPanDelta(zoomX);
        final float minY = 0.5f - getMaxPanDelta(zoomY);
        final float maxY = 0.5f + getMaxPanDelta(zoomY);

        if (mState.getPanX() < minX) {
            mState.setPanX(minX);
            // Sets no flag when this axis cannot pan (delta 0), so at zoom 1 hitting the limit
            // shows no glow.
            if (getMaxPanDelta(zoomX) > 0f) {
                direction = direction | EdgeView.DIR_LEFT; // left
            }
        }

        if (mState.getPanX() > maxX) {
            mState.setPanX(maxX);
            if (getMaxPanDelta(zoomX) > 0f) {
                direction = direction | EdgeView.DIR_RIGHT; // right
            }
        }

        if (mState.getPanY() < minY) {
            mState.setPanY(minY);
            if (getMaxPanDelta(zoomY) > 0f) {
                direction = direction | EdgeView.DIR_TOP; // top
            }
        }

        if (mState.getPanY() > maxY) {
            mState.setPanY(maxY);
            if (getMaxPanDelta(zoomY) > 0f) {
                direction = direction | EdgeView.DIR_BOTTOM; // bottom
            }
        }

        // Writes the mask, even 0, whenever zoom is not exactly 1; at exactly 1 it keeps whatever
        // direction limitZoom set.
        if (MIN_ZOOM > mState.getZoom() || MIN_ZOOM < mState.getZoom()) {
            mState.setEffectDirection(direction);
        }
    }

    /**
     * Same clamping as limitPan, but it never touches the edge-effect state.
     */
    private void limitPanWithoutEdgeEffect() {
        final float aspectQuotient = mAspectQuotient.get();
        final float zoomX = mState.getZoomX(aspectQuotient);
        final float zoomY = mState.getZoomY(aspectQuotient);
        final float minX = 0.5f - getMaxPanDelta(zoomX);
        final float maxX = 0.5f + getMaxPanDelta(zoomX);
        final float minY = 0.5f - getMaxPanDelta(zoomY);
        final float maxY = 0.5f + getMaxPanDelta(zoomY);

        if (mState.getPanX() < minX) {
            mState.setPanX(minX);
        }

        if (mState.getPanX() > maxX) {
            mState.setPanX(maxX);
        }

        if (mState.getPanY() < minY) {
            mState.setPanY(minY);
        }

        if (mState.getPanY() > maxY) {
            mState.setPanY(maxY);
        }
    }

    private void limitZoomWithoutEdgeEffect() {
        if (mState.getZoom() < MIN_ZOOM) {
            mState.setZoom(MIN_ZOOM);
        } else if (mState.getZoom() > MAX_ZOOM) {
            mState.setZoom(MAX_ZOOM);
        }
    }

    /**
     * Notifies so views pick up the new flag at once.
     */
    public void setEdgeEffectEnabled(boolean enabled) {
        mState.setEdgeEffectEnabled(enabled);
        mState.notifyObservers();
    }

    /**
     * Runs when the aspect quotient changes. It clamps the zoom (which may set or stop the zoom
     * edge effect) and the pan, but does not notify observers itself.
     */
    @Override
    public void update(Observable observable, Object data) {
        limitZoom();
        limitPanWithoutEdgeEffect();
    }

    /**
     * Zoom above 1 animates out toward 1; otherwise it animates in. Both directions centre on the
     * last focus stored in mPointF.
     */
    public void doubleTapZoom(float x, float y) {
        if (mState.getZoom() > MIN_DOUBLE_TAP_FACTOR) {

            mDoubleTapZoomInOrOut = true;
            mDoubleZoomFactor = mState.getZoom();
            mDoubleZoomInXPosition = mPointF.x;
            mDoubleZoomInYPosition = mPointF.y;
            doubleTapZoomInWithAnimation();
        } else {
            mDoubleZoomFactor = mState.getZoom();
            mDoubleZoomInXPosition = mPointF.x;
            mDoubleZoomInYPosition = mPointF.y;
            doubleTapZoomInWithAnimation();
            // Cleared after posting, which is still before the queued frame runs, so the first
            // frame sees false and zooms in.
            mDoubleTapZoomInOrOut = false;
        }
    }

    private void doubleTapZoomInWithAnimation() {
        mHandler.post(mDoubleTapZoomRunnable);
    }

    /**
     * Bound to the Looper of the thread that builds this control; animation frames run there.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mDoubleTapZoomRunnable = new Runnable() {
        @Override
        public void run() {
            // Zoom-out frame: the test on the pre-step zoom decides whether another frame follows.
            if (mDoubleTapZoomInOrOut) {
                mDoubleZoomFactor = mState.getZoom();
                boolean zoomedIn = false;
                if (mDoubleZoomFactor > ArcZoomControl.MIN_ZOOM) {
                    zoomedIn = true;
                }
                // Steps down by 25% with a floor of 1. From 2.5: 1.875, 1.406, 1.055, then 1
                // (0.791 is floored). The next frame sees 1 and ends.
                mDoubleZoomFactor -= mDoubleZoomFactor * 0.25f;
                if (mDoubleZoomFactor < ArcZoomControl.MIN_DOUBLE_TAP_FACTOR) {
                    mDoubleZoomFactor = ArcZoomControl.MIN_DOUBLE_TAP_FACTOR;
                }
                zoomWithoutEdgeEffect(mDoubleZoomFactor, mDoubleZoomInXPosition,
                        mDoubleZoomInYPosition);
                if (zoomedIn) {
                    // zoomedIn is true while zoom is still above 1, so true means keep
                    // animating, one frame every 10 ms.
                    mHandler.postDelayed(mDoubleTapZoomRunnable, 10);
                } else {
                    // Final frame: resets the factor and recentres pan at 0.5, since at zoom 1 no
                    // other pan is allowed.
                    mDoubleZoomFactor = ArcZoomControl.MIN_DOUBLE_TAP_FACTOR;
                    mState.setPanX(0.5f);
                    mState.setPanY(0.5f);
                    mState.notifyObservers();
                }
            } else {
                mDoubleZoomFactor = mState.getZoom();
                boolean isDoubleTapZoomEnd = false;
                // The 1e-5 margin lets a zoom stored as exactly 2.5 count as reached despite float
                // rounding.
                if (mDoubleZoomFactor + 1e-5f > ArcZoomControl.MAX_DOUBLE_TAP_FACTOR) {
                    isDoubleTapZoomEnd = true;
                }
                // Steps up by 25% with a cap of 2.5. From 1: 1.25, 1.5625, 1.953, 2.441, then 2.5.
                // One more frame reapplies 2.5 and ends.
                mDoubleZoomFactor += mDoubleZoomFactor * 0.25f;
                if (mDoubleZoomFactor > ArcZoomControl.MAX_DOUBLE_TAP_FACTOR) {
                    mDoubleZoomFactor = ArcZoomControl.MAX_DOUBLE_TAP_FACTOR;
                }
                zoomWithoutEdgeEffect(mDoubleZoomFactor, mDoubleZoomInXPosition,
                        mDoubleZoomInYPosition);
                if (!isDoubleTapZoomEnd) {
                    mHandler.postDelayed(mDoubleTapZoomRunnable, 10);
                } else {
                    mDoubleZoomFactor = ArcZoomControl.MIN_DOUBLE_TAP_FACTOR;
                    // Clears the stored focus once the zoom-in has finished.
                    mDoubleZoomInXPosition = 0f;
                    mDoubleZoomInYPosition = 0f;
                }
            }
        }
    };

    /**
     * Cancels any queued animation frame, which stops the double-tap animation where it is.
     */
    public void stopDoubleTapZoomRunnable() {
        if (mDoubleTapZoomRunnable != null) {
            mHandler.removeCallbacks(mDoubleTapZoomRunnable);
        }
    }

    /**
     * Sets mPointF, the double-tap focus, as fractions of the screen size.
     */
    public void updatePan(MotionEvent event, int screenWidth, int screenHeight) {
        // When already zoomed in, the focus comes from the host's getZoomOutPoint instead of the
        // touch.
        if (mState.getZoom() > 1) {
            Point point = ((Eraser) mContext).getZoomOutPoint();
            mPointF.x = point.x / (float) screenWidth;
            mPointF.y = point.y / (float) screenHeight;
        } else {
            ((Eraser) mContext).updateZoomState();
            final int maxWidth = ((Eraser) mContext).getMaxWidth();
            final int maxHeight = ((Eraser) mContext).getMaxHeight();
            final int zoomOffX = ((Eraser) mContext).updateZoomPointX();
            final int zoomOffY = ((Eraser) mContext).updateZoomPointY();
            
            Rect rect = ((Eraser) mContext).getRectDst();
            // Margins around the displayed image rectangle when it is centred on screen.
            final int offX = (screenWidth - rect.width()) / 2;
            final int offY = (screenHeight - rect.height()) / 2;
            Point point = new Point();

            // An axis the image does not exceed is centred; otherwise the touch is clamped to the
            // image plus the zoomOff margin. Example: screen 1080, rect width 880 gives offX 100;
            // with zoomOffX 50, a touch at x 20 becomes 150.
            if (maxWidth <= screenWidth) {
                point.x = screenWidth / 2;
            } else {
                if (event.getX() < offX + zoomOffX) {
                    point.x = offX + zoomOffX;
                } else if (event.getX() > screenWidth - offX - zoomOffX) {
                    point.x = screenWidth - offX - zoomOffX;
                } else {
                    point.x = (int) event.getX();
                }
            }

            if (maxHeight <= screenHeight) {
                point.y = screenHeight / 2;
            } else {
                if (event.getY() < offY + zoomOffY) {
                    point.y = offY + zoomOffY;
                } else if (event.getY() > screenHeight - offY - zoomOffY) {
                    point.y = screenHeight - offY - zoomOffY;
                } else {
                    point.y = (int) event.getY();
                }
            }

            // With the example above, 150/1080 gives mPointF.x of about 0.139.
            mPointF.x = point.x / (float) screenWidth;
            mPointF.y = point.y / (float) screenHeight;
        }

    }
}
