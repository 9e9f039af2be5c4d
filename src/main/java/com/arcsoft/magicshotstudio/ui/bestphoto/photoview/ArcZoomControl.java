/*
 * ArcZoomControl keeps a ZoomState's zoom and pan within limits, in view-fraction units where pan
 * 0.5 is centred. Gesture code brackets pinches with startZoom/stopZoom and feeds zoom and pan in
 * between; each call clamps zoom to [1, 3] and pan to a range that narrows as zoom grows, then
 * notifies the state's observers. The plain variants also write EdgeView direction bits and
 * offsets into the state for edge glow, while the "WithoutEdgeEffect" variants only clamp. Double
 * tap runs a self-reposting Runnable on a Handler that steps zoom by 25% every 10 ms toward 2.5 or
 * back to 1, around a point that updatePan derives from the touch and the listener's geometry.
 */
package com.arcsoft.magicshotstudio.ui.bestphoto.photoview;

import com.arcsoft.magicshotstudio.ui.picclear.zoom.ArcAspectQuotient;
import com.arcsoft.magicshotstudio.ui.picclear.zoom.ZoomState;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.arcsoft.magicshotstudio.utils.MSize;

import java.util.Observable;
import java.util.Observer;

public class ArcZoomControl implements Observer {
    // The min/max zoom allowed.
    public static final float MAX_DOUBLE_TAP_FACTOR = 2.5f;
    /**
     * A zoom above this counts as zoomed in, both for choosing the double-tap direction and for
     * how updatePan picks its point.
     */
    private static final float MIN_DOUBLE_TAP_FACTOR = 1f;
    private static final float MIN_ZOOM = 1f;
    /**
     * Pinch zoom may reach 3, beyond the 2.5 that double tap stops at.
     */
    private static final float MAX_ZOOM = 3f;
    private static final float ESPINON = 0.000001f;

    private final ZoomState mState = new ZoomState();

    /**
     * Every zoom, pan and limit method dereferences this, so setAspectQuotient must be called
     * first.
     */
    private ArcAspectQuotient mAspectQuotient = null;

    /**
     * Bitmask of EdgeView DIR_ bits, rebuilt by every limitPan call and read by isLeftEdge and
     * isRightEdge.
     */
    private int mCurrentDirection = EdgeView.DIR_ALL;
    private float mPanMinX, mPanMaxX;
    private float mPanMinY, mPanMaxY;

    /**
     * The Handler is bound to the looper of the thread that constructs this object, so every
     * animation tick runs on that thread.
     */
    private final Handler mHandler = new Handler();

    private Context mContext = null;

    //ZOOM OUT OR ZOOM IN
    private boolean mDoubleTapZoomInOrOut = false;

    /**
     * Focal point as fractions of view width and height, copied from mPointF when a double tap
     * starts.
     */
    private float mDoubleZoomInXPosition = 0;
    private float mDoubleZoomInYPosition = 0;

    private float mDoubleZoomFactor = 1;

    /**
     * Each tick reads the live zoom from mState rather than a saved target, applies a 25% step
     * through zoomWithoutEdgeEffect and reposts itself until the end is reached, so any other zoom
     * change made meanwhile alters the remaining steps.
     */
    private final Runnable mDoubleTapZoomRunnable = new Runnable() {
        public void run() {
            if (mDoubleTapZoomInOrOut) {//if current zoom is in step animation then, zoom out.
                mDoubleZoomFactor = mState.getZoom();
                // zoomedIn is decided before this step's change, so one more tick runs after zoom
                // reaches 1, and that tick recentres. From 2.5: 1.875, 1.406, 1.055, then 0.79
                // clamped to 1, then the recentring tick.
                boolean zoomedIn = false;
                if (mDoubleZoomFactor > 1) {
                    zoomedIn = true;
                }
                mDoubleZoomFactor -= .25f * mDoubleZoomFactor;//subtract 25 percent of current factor

                // clamp to the minimum factor
                if (mDoubleZoomFactor < MIN_DOUBLE_TAP_FACTOR) {
                    mDoubleZoomFactor = MIN_DOUBLE_TAP_FACTOR;
                }


                zoomWithoutEdgeEffect(mDoubleZoomFactor, mDoubleZoomInXPosition, mDoubleZoomInYPosition);
                if (zoomedIn) {
                    mHandler.postDelayed(mDoubleTapZoomRunnable, 10);
                } else {
                    mDoubleZoomFactor = MIN_DOUBLE_TAP_FACTOR;
                    // At zoom 1 getMaxPanDelta is 0, so 0.5 is the only legal pan; it is set
                    // directly, without the clamp.
                    mState.setPanX(0.5f);
                    mState.setPanY(0.5f);
                    mState.notifyObservers();
                }
            } else {//current zoom is normal, then zoom to double factor
                mDoubleZoomFactor = mState.getZoom();
                boolean atFit = false;
                // As in the zoom-out branch, atFit is decided before this step, so the tick that
                // first reaches 2.5 reposts once more. From 1: 1.25, 1.5625, 1.953, 2.441, then
                // 3.05 clamped to 2.5, then one final tick that reapplies 2.5 and stops. The
                // 0.00001 margin absorbs float drift near 2.5.
                if (mDoubleZoomFactor + 0.00001f > MAX_DOUBLE_TAP_FACTOR) {
                    atFit = true;
                }
                mDoubleZoomFactor += .25f * mDoubleZoomFactor;

                if (mDoubleZoomFactor > MAX_DOUBLE_TAP_FACTOR) {
                    mDoubleZoomFactor = MAX_DOUBLE_TAP_FACTOR;
                }


                zoomWithoutEdgeEffect(mDoubleZoomFactor, mDoubleZoomInXPosition, mDoubleZoomInYPosition);
                if (!atFit) {
                    mHandler.postDelayed(mDoubleTapZoomRunnable, 10);
                } else {
                    // The next doubleTapZoom overwrites these from mPointF before posting.
                    mDoubleZoomFactor = 1f;
                    mDoubleZoomInXPosition = 0;
                    mDoubleZoomInYPosition = 0;

                }
            }

        }
    };

    private ZoomStateListener mZoomStateListener = null;
    private PointF mPointF = new PointF(0.5f, 0.5f);

    /**
     * Creates a new ZoomControl.
     */
    public ArcZoomControl(Context context) {
        mContext = context;
    }

    /**
     * The old source is unregistered first, so changes from it no longer re-clamp this state;
     * aspectQuotient must be non-null.
     */
    public void setAspectQuotient(ArcAspectQuotient aspectQuotient) {
        if (null != mAspectQuotient) {
            mAspectQuotient.deleteObserver(this);
        }

        mAspectQuotient = aspectQuotient;
        mAspectQuotient.addObserver(this);
    }

    /**
     * Returns the zoom state that can be used to render a bitmap.
     */
    public ZoomState getZoomState() {
        return mState;
    }

    /**
     * Does nothing without a listener, and fires only on the transition into zooming, so repeated
     * calls notify the listener once.
     */
    public void startZoom() {
        if (null != mZoomStateListener) {
            if (null != mState && !mState.isZooming()) {
                mState.startZooming();
                mZoomStateListener.startZoom();
            }
        }
    }

    public void stopZoom() {
        if (null != mZoomStateListener) {
            if (null != mState && mState.isZooming()) {
                mState.stopZooming();
                mZoomStateListener.stopZoom();
            }
        }
    }

    /**
     * Scales the zoom by the given factor around the point (x, y).
     */
    public void zoom(float factor, float x, float y) {
        // Factor is relative: the new zoom is the current zoom times factor.
        final float aspectQuotient = mAspectQuotient.get();
        final float oldX = mState.getZoomX(aspectQuotient);
        final float oldY = mState.getZoomY(aspectQuotient);
        // Zoom is clamped before newX and newY are read, so the pan correction uses the zoom that
        // actually applies.
        mState.setZoom(mState.getZoom() * factor);
        limitZoom();
        final float newX = mState.getZoomX(aspectQuotient);
        final float newY = mState.getZoomY(aspectQuotient);

        // Adjust the pan so the point (x, y) keeps its position on screen.
        float panX = mState.getPanX() + (x - 0.5f) * (1 / oldX - 1 / newX);
        float panY = mState.getPanY() + (y - 0.5f) * (1 / oldY - 1 / newY);
        mState.setPanX(panX);
        mState.setPanY(panY);
        // A zoom out can leave the pan past the new limits, so it is clamped, without a glow.
        limitPanWithoutEdgeEffect();
        mState.notifyObservers();
    }

    /**
     * Unlike zoom, factor here is an absolute zoom level. The pan is not clamped; at the end of a
     * double-tap zoom-out the runnable recentres it.
     */
    public void zoomWithoutEdgeEffect(float factor, float x, float y) {
        final float aspectQuotient = mAspectQuotient.get();
        final float oldX = mState.getZoomX(aspectQuotient);
        final float oldY = mState.getZoomY(aspectQuotient);
        mState.setZoom(factor);
        limitZoomWithoutEdgeEffect();
        final float newX = mState.getZoomX(aspectQuotient);
        final float newY = mState.getZoomY(aspectQuotient);

        // Adjust the pan so the point (x, y) keeps its position on screen.
        float panX = mState.getPanX() + (x - 0.5f) * (1 / oldX - 1 / newX);
        float panY = mState.getPanY() + (y - 0.5f) * (1 / oldY - 1 / newY);
        mState.setPanX(panX);
        mState.setPanY(panY);
        mState.notifyObservers();
    }

    /**
     * Pans by the given offset.
     */
    public void pan(float x, float y) {
        final float aspectQuotient = mAspectQuotient.get();
        // Offsets are view fractions divided by zoom, so at zoomX 2 a drag of 0.1 moves the pan by
        // 0.05.
        final float dx = x / mState.getZoomX(aspectQuotient);
        final float dy = y / mState.getZoomY(aspectQuotient);
        final float newX = mState.getPanX() + dx;
        final float newY = mState.getPanY() + dy;
        mState.setPanX(newX);
        mState.setPanY(newY);
        // The unclamped step is recorded as the effect offset, so the glow sees the attempted
        // movement even when the pan is stopped at an edge.
        mState.setEffectOffset_X(dx);
        mState.setEffectOffset_Y(dy);
        limitPan();
        mState.notifyObservers();
    }

    public void panWithoutEdgeEffect(float x, float y) {
        final float aspectQuotient = mAspectQuotient.get();
        final float dx = x / mState.getZoomX(aspectQuotient);
        final float dy = y / mState.getZoomY(aspectQuotient);
        final float newX = mState.getPanX() + dx;
        final float newY = mState.getPanY() + dy;
        mState.setPanX(newX);
        mState.setPanY(newY);
        limitPanWithoutEdgeEffect();
        mState.notifyObservers();
    }

    /**
     * Half the fraction of the image hidden at this zoom. Zoom 2 gives 0.25, so pan stays within
     * [0.25, 0.75]. Zoom 1 gives 0, and the max keeps zooms below 1 from yielding a negative
     * range.
     */
    private float getMaxPanDelta(float zoom) {
        return Math.max(0f, 0.5f * ((zoom - 1f) / zoom));
    }

    /**
     * An underflow flags all four sides for glow; otherwise any overflow is clamped silently and
     * the zoom edge effect is stopped.
     */
    private void limitZoom() {
        if (mState.getZoom() < MIN_ZOOM) {
            mState.setEffectDirection(EdgeView.DIR_LEFT | EdgeView.DIR_TOP | EdgeView.DIR_RIGHT | EdgeView.DIR_BOTTOM);
            mState.setZoom(MIN_ZOOM);
        } else {
            if (mState.getZoom() > MAX_ZOOM) {
                mState.setZoom(MAX_ZOOM);
            }
            stopZoomEdgeEffect();
        }
    }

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

    private void limitPan() {
        // DIR_ALL is 0, so only edges hit in this call end up set.
        mCurrentDirection = EdgeView.DIR_ALL;
        final float aspectQuotient = mAspectQuotient.get();
        final float zoomX = mState.getZoomX(aspectQuotient);
        final float zoomY = mState.getZoomY(aspectQuotient);
        final float panMinX = 0.5f - getMaxPanDelta(zoomX);
        final float panMaxX = 0.5f + getMaxPanDelta(zoomX);
        final float panMinY = 0.5f - getMaxPanDelta(zoomY);
        final float panMaxY = 0.5f + getMaxPanDelta(zoomY);
        if (mState.getPanX() < panMinX) {
            mState.setPanX(panMinX);
            // A side is flagged only when there is room to pan on that axis; at zoom 1 the pan is
            // pinned to 0.5 without any glow.
            if (0 < getMaxPanDelta(zoomX)) {
                mCurrentDirection |= EdgeView.DIR_LEFT;
            }
        }
        if (mState.getPanX() > panMaxX) {
            mState.setPanX(panMaxX);
            if (0 < getMaxPanDelta(zoomX)) {
                mCurrentDirection |= EdgeView.DIR_RIGHT;

            }
        }
        if (mState.getPanY() < panMinY) {
            mState.setPanY(panMinY);
            if (0 < getMaxPanDelta(zoomY)) {
                mCurrentDirection |= EdgeView.DIR_TOP;

            }
        }
        if (mState.getPanY() > panMaxY) {
            mState.setPanY(panMaxY);
            if (0 < getMaxPanDelta(zoomY)) {
                mCurrentDirection |= EdgeView.DIR_BOTTOM;

            }
        }
        // The direction is written only when zoom is not exactly 1, so at fit the state keeps its
        // previous direction.
        if ((1 > mState.getZoom()) || (1 < mState.getZoom())) {
            mState.setEffectDirection(mCurrentDirection);
        }
    }

    private void limitPanWithoutEdgeEffect() {
        final float aspectQuotient = mAspectQuotient.get();
        final float zoomX = mState.getZoomX(aspectQuotient);
        final float zoomY = mState.getZoomY(aspectQuotient);
        final float panMinX = 0.5f - getMaxPanDelta(zoomX);
        final float panMaxX = 0.5f + getMaxPanDelta(zoomX);
        final float panMinY = 0.5f - getMaxPanDelta(zoomY);
        final float panMaxY = 0.5f + getMaxPanDelta(zoomY);
        if (mState.getPanX() < panMinX) {
            mState.setPanX(panMinX);
        }
        if (mState.getPanX() > panMaxX) {
            mState.setPanX(panMaxX);
        }
        if (mState.getPanY() < panMinY) {
            mState.setPanY(panMinY);
        }
        if (mState.getPanY() > panMaxY) {
            mState.setPanY(panMaxY);
        }
    }


    private void limitZoomWithoutEdgeEffect() {
        if (mState.getZoom() < MIN_ZOOM) {
            mState.setZoom(MIN_ZOOM);
        } else if (mState.getZoom() > MAX_ZOOM) {
            mState.setZoom(MAX_ZOOM);
        }
    }

    public void setEdgeEffectEnabled(boolean enable) {
        mState.setEdgeEffectEnabled(enable);
        mState.notifyObservers();
    }

    /**
     * Pan limits depend on the aspect quotient, so a change there re-clamps zoom and pan. No
     * observers are notified here.
     */
    @Override
    public void update(Observable observable, Object data) {
        limitZoom();
        limitPanWithoutEdgeEffect();
    }


    /**
     * The focal point comes from mPointF as last set by updatePan, so updatePan must run for the
     * tap first.
     */
    public void doubleTapZoom(float x, float y) {
        if (mState.getZoom() > MIN_DOUBLE_TAP_FACTOR) {//if current zoom is not normal, then zoom out
            mDoubleTapZoomInOrOut = true;
            mDoubleZoomFactor = mState.getZoom();
            mDoubleZoomInXPosition = mPointF.x;
            mDoubleZoomInYPosition = mPointF.y;

            doubleTapZoomInWithAnimation();
        } else {//zoom in
            mDoubleZoomFactor = mState.getZoom();
            mDoubleZoomInXPosition = mPointF.x;
            mDoubleZoomInYPosition = mPointF.y;

            doubleTapZoomInWithAnimation();
            // post only queues the runnable, so the flag is cleared before the first tick runs,
            // and the ticks zoom in.
            mDoubleTapZoomInOrOut = false;
        }
    }

    private void doubleTapZoomInWithAnimation() {
        mHandler.post(mDoubleTapZoomRunnable);
    }

    /**
     * Pending ticks are dropped, leaving the zoom at whatever step it had reached.
     */
    public void stopDoubleTapZoomRunnable() {
        if (null != mDoubleTapZoomRunnable) {
            mHandler.removeCallbacks(mDoubleTapZoomRunnable);
        }
    }

    public void setZoomStateListener(ZoomStateListener zoomStateListener) {
        mZoomStateListener = zoomStateListener;
    }

    /**
     * Stores the double-tap focal point in mPointF as view fractions. When zoomed in, it takes the
     * listener's zoom-out point. Otherwise it clamps the touch to the displayed image rectangle,
     * inset by the listener's zoom offset, and uses the centre on any axis where the listener's
     * max size fits the view. Example: width 1080, dest width 800, zoomOffsetX 20 give bounds
     * [160, 920]; a touch at x 100 becomes 160 / 1080 ≈ 0.148.
     */
    public void updatePan(MotionEvent event, int width, int height) {
        if (null != mZoomStateListener) {
            if (mState.getZoom() > MIN_DOUBLE_TAP_FACTOR) {
                Point point = mZoomStateListener.getZoomOutPoint();
                mPointF.x = ((float) point.x / width);
                mPointF.y = ((float) point.y / height);
            } else {
                // Refreshes the listener first so the sizes, offset and rectangle read next are
                // current.
                mZoomStateListener.updateZoomState();
                MSize size = mZoomStateListener.getMaxSize();
                int specifyWidth = size.width;
                int specifyHeight = size.height;
                Point mOffSetPoint = mZoomStateListener.getZoomOffsetPoint();
                int zoomOffsetX = mOffSetPoint.x;
                int zoomOffsetY = mOffSetPoint.y;

                Rect rectDst = mZoomStateListener.getDestRect();
                //first use inner offset of the imageview
                int offsetX = (width - rectDst.width()) / 2;
                int offsetY = (height - rectDst.height()) / 2;


                Point pointAfterAdjust = new Point();
                if (specifyWidth <= width) {
                    pointAfterAdjust.x = (width / 2);
                } else if (event.getX() < (offsetX + zoomOffsetX)) {
                    pointAfterAdjust.x = (offsetX + zoomOffsetX);
                } else if (event.getX() > (width - offsetX - zoomOffsetX)) {
                    pointAfterAdjust.x = (width - offsetX - zoomOffsetX);
                } else {
                    pointAfterAdjust.x = ((int) event.getX());
                }
                if (specifyHeight <= height) {
                    pointAfterAdjust.y = ((height / 2));
                } else if (event.getY() < (offsetY + zoomOffsetY)) {
                    pointAfterAdjust.y = ((offsetY + zoomOffsetY));
                } else if (event.getY() > (height - offsetY - zoomOffsetY)) {
                    pointAfterAdjust.y = (height - offsetY - zoomOffsetY);
                } else {
                    pointAfterAdjust.y = ((int) event.getY());
                }
                mPointF.x = (float) pointAfterAdjust.x / width;
                mPointF.y = (float) pointAfterAdjust.y / height;
            }
        }
    }

    /**
     * An exact comparison works because the clamps and the double-tap end set zoom to exactly 1f.
     */
    public boolean isZoomed() {
        return 1f != mState.getZoom();
    }

    public boolean isLeftEdge() {
        return (mCurrentDirection & EdgeView.DIR_LEFT) == EdgeView.DIR_LEFT;
    }

    public boolean isRightEdge() {
        return (mCurrentDirection & EdgeView.DIR_RIGHT) == EdgeView.DIR_RIGHT;
    }

    /**
     * The host view supplies image geometry to updatePan and is told when a pinch zoom starts and
     * stops.
     */
    public interface ZoomStateListener {
        void startZoom();

        void stopZoom();

        void updateZoomState();

        MSize getMaxSize();

        Point getZoomOffsetPoint();

        Rect getDestRect();

        Point getZoomOutPoint();
    }
}
