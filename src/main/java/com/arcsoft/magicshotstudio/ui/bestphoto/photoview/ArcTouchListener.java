/*
 * Turns raw touches on a view into pan and zoom calls on an ArcZoomControl, and reports single and
 * double taps to a MyTapUpCallback. onTouch is the entry point: it records the view size, feeds
 * each event to a VelocityTracker and a GestureDetector, then runs a small mode machine
 * (UNDEFINED, PAN, PINCHZOOM) on the action type. Pointer-down stores the baseline finger spacing,
 * positions and midpoint, and later move events compare against them. setZoomControl must be
 * called before touches arrive, since several paths call the control without a null check.
 */
package com.arcsoft.magicshotstudio.ui.bestphoto.photoview;

import android.content.Context;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class ArcTouchListener implements View.OnTouchListener,
        GestureDetector.OnGestureListener {
    private static final String tag = "ArcSoft_PinchZoomListener";

    /**
     * Receives tap events recognised by the gesture detector; singleTapUp gets pixel coordinates
     * truncated to int.
     */
    public static interface MyTapUpCallback {
        public void singleTapUp(int x, int y);

        public void doubleTapUp(MotionEvent e);
    }

    private MyTapUpCallback mMySingleTapUpCallback = null;

    private enum Mode {
        UNDEFINED, PAN, PINCHZOOM,
    };

    private Mode mMode = Mode.UNDEFINED;

    private ArcZoomControl mZoomControl;

    private PointF mMidPoint = new PointF();

    /**
     * Finger spacing from the previous pinch step, so each zoom factor is relative to the last
     * step rather than to the gesture start.
     */
    private float oldDist = 1f;

    private GestureDetector mGestureDetector;

    /**
     * Set to 100 ms after a pinch ends by lifting one of several fingers.
     */
    private long panAfterPinchTimeout = 0;
    private VelocityTracker mVelocityTracker;

    private Context mContext = null;

    private int mViewWidth = 0;
    private int mViewHeight = 0;

    /**
     * Pointer 0 and 1 positions from the last two-finger event, used to compute the averaged
     * two-finger pan.
     */
    private float mMultiPointX_1;
    private float mMultiPointY_1;
    private float mMultiPointX_2;
    private float mMultiPointY_2;

    private final int mScaledTouchSlop;

    private final int mScaledMaximumFlingVelocity;

    /**
     * Where the current gesture began, used for the touch-slop test that starts panning.
     */
    private float mDownX;
    private float mDownY;

    /**
     * Position at the previous single-finger move, so pans are incremental.
     */
    private float mX;
    private float mY;

    public ArcTouchListener(Context context) {
        mContext = context;
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaledMaximumFlingVelocity = ViewConfiguration.get(context)
                .getScaledMaximumFlingVelocity();
        setGestureScanner();
    }

    public void setZoomControl(ArcZoomControl control) {
        mZoomControl = control;
    }

    /**
     * The detector reports taps back through this listener; the double-tap listener below forwards
     * them to the callback and the zoom control.
     */
    private void setGestureScanner() {
        mGestureDetector = new GestureDetector(mContext, this);
        mGestureDetector
                .setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if(mMySingleTapUpCallback!=null)
                        {
                            mMySingleTapUpCallback.singleTapUp((int)e.getX(), (int)e.getY());
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if(mMySingleTapUpCallback != null)
                        {
                            mMySingleTapUpCallback.doubleTapUp(e);
                        }
                        // Pans toward the tapped point, then zooms there, passing the point as a
                        // fraction of the view size: a tap at (300, 400) on a 600x800 view gives
                        // (0.5, 0.5).
                        if (null != mZoomControl) {
                            if (e == null) return false;
                            mZoomControl.updatePan(e, mViewWidth, mViewHeight);
                            float tmpScaleX=e.getX()/mViewWidth;
                            float tmpScaleY=e.getY()/mViewHeight;
                            mZoomControl.doubleTapZoom(tmpScaleX, tmpScaleY);
                        }
                        return false;
                    }
                });
    }

    /**
     * These OnGestureListener callbacks all return false and do nothing; the detector is needed
     * only for its tap and double-tap recognition.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        float x = event.getX();
        float y = event.getY();
        // The size is stored before the event is passed to the gesture detector because
        // onDoubleTap, called from inside that detector, divides by these fields.
        mViewWidth = v.getWidth();
        mViewHeight = v.getHeight();

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(event);
        mGestureDetector.onTouchEvent(event);

        switch (action) {
            // A new gesture records its start point both as the slop origin and as the last move
            // position.
            case MotionEvent.ACTION_DOWN:
                mZoomControl.setEdgeEffectEnabled(true);
                mDownX = x;
                mDownY = y;
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_UP:
                mZoomControl.setEdgeEffectEnabled(false);
                if (mMode == Mode.PAN) {
                    long now = System.currentTimeMillis();
                    if (panAfterPinchTimeout < now) {
                    }
                } else if (mMode == Mode.PINCHZOOM) {
                }

                // The tracker is released at the end of each gesture; the null check above obtains
                // a fresh one on the next event.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // falls through to reset the mode and stop zooming
            case MotionEvent.ACTION_POINTER_UP:
                // On a final ACTION_UP only one pointer remains, so just the mode reset and
                // stopZoom below apply.
                if (event.getPointerCount() > 1) {
                    mZoomControl.stopZoomEdgeEffect();
                }
                if ((event.getPointerCount() > 1) && (mMode == Mode.PINCHZOOM)) {
                    panAfterPinchTimeout = System.currentTimeMillis() + 100;
                }
                mMode = Mode.UNDEFINED;
                mZoomControl.stopZoom();
                break;
            // With one finger, movement is scaled by the view size: moving from x=100 to x=130 on
            // a 600-wide view gives deltaX 0.05, so pan(-0.05, ...) is called.
            case MotionEvent.ACTION_MOVE:
                if (1 == event.getPointerCount()) {
                    float deltaX = (x - mX) / v.getWidth();
                    float deltaY = (y - mY) / v.getHeight();
                    if (mMode == Mode.PAN) {
                        mZoomControl.pan(-deltaX, -deltaY);
                    } else if (mMode == Mode.PINCHZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            float scale = newDist / oldDist;
                            float zoomX = mMidPoint.x / v.getWidth();
                            float zoomY = mMidPoint.y / v.getHeight();
                            mZoomControl.zoom(scale, zoomX, zoomY);
                            mZoomControl.startZoom();
                            oldDist = newDist;
                        }
                    } else {
                        // In UNDEFINED mode nothing moves until the finger has travelled at least
                        // the system touch slop from the down point, which keeps small jitters
                        // during a tap from panning.
                        float xDiff = mDownX - x;
                        float yDiff = mDownY - y;
                        float dist = (float) Math.sqrt(xDiff * xDiff + yDiff
                                * yDiff);
                        if (dist >= mScaledTouchSlop) {
                            mMode = Mode.PAN;
                        }
                    }
                    mX = x;
                    mY = y;
                } else if (2 == event.getPointerCount()) {
                    float newDist = spacing(event);
                    mMode = Mode.PAN;

                    float nextMultiPointX_1 = event.getX(0);
                    float nextMultiPointY_1 = event.getY(0);
                    float nextMultiPointX_2 = event.getX(1);
                    float nextMultiPointY_2 = event.getY(1);

                    // Each finger's movement is summed and halved: if pointer 0 moves +10 px and
                    // pointer 1 moves +20 px, the average is 15, and on a 600-wide view that
                    // becomes 0.025.
                    float multiPointDeltaX = nextMultiPointX_1 - mMultiPointX_1
                            + (nextMultiPointX_2 - mMultiPointX_2);
                    multiPointDeltaX = multiPointDeltaX / 2;

                    float multiPointDeltaY = nextMultiPointY_1 - mMultiPointY_1
                            + (nextMultiPointY_2 - mMultiPointY_2);
                    multiPointDeltaY /= 2;

                    multiPointDeltaX /= mViewWidth;
                    multiPointDeltaY /= mViewHeight;
                    if (null != mZoomControl) {
                        mZoomControl.pan(-multiPointDeltaX, -multiPointDeltaY);
                    }

                    mMultiPointX_1 = nextMultiPointX_1;
                    mMultiPointY_1 = nextMultiPointY_1;
                    mMultiPointX_2 = nextMultiPointX_2;
                    mMultiPointY_2 = nextMultiPointY_2;

                    mMode = Mode.PINCHZOOM;
                    // Scale is the ratio to the last spacing: 200 px growing to 220 px gives 1.1.
                    // The zoom centre is the midpoint captured at pointer-down, not the current
                    // one.
                    float scale = newDist / oldDist;
                    float zoomX = mMidPoint.x / mViewWidth;
                    float zoomY = mMidPoint.y / mViewHeight;
                    mZoomControl.zoom(scale, zoomX, zoomY);
                    mZoomControl.startZoom();
                    oldDist = newDist;
                }
                break;
            // Sets the baselines that the two-finger move branch compares against; without them,
            // the first pinch step would use stale spacing and positions.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    oldDist = spacing(event);
                    mMultiPointX_1 = event.getX(0);
                    mMultiPointY_1 = event.getY(0);
                    mMultiPointX_2 = event.getX(1);
                    mMultiPointY_2 = event.getY(1);
                    midPoint(mMidPoint, event);
                }
                break;
            // Any other action, such as a cancel, ends the gesture the same way an up does: the
            // tracker is released, the mode is reset and zooming stops.
            default:
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mMode = Mode.UNDEFINED;
                mZoomControl.stopZoom();
                break;
        }
        return false;
    }

    /**
     * Euclidean distance between pointers 0 and 1, in pixels; it needs at least two pointers in
     * the event.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of the first two pointer positions into the given point, reusing it
     * rather than allocating a new one.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Replaces any earlier callback; passing null turns tap reporting off, since both tap handlers
     * check for null.
     */
    public void setMyTapUpCallback(MyTapUpCallback myTapUpCallback) {
        mMySingleTapUpCallback = myTapUpCallback;
    }

}
