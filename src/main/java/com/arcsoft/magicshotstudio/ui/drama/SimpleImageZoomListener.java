/*
 * Turns touches on a view into pan and zoom changes on a shared ImageZoomState and forwards
 * gesture events to a ShowBounceViewListener. One finger pans only when manual mode is off; two
 * fingers pan by the average movement of both and zoom by the change in their distance. Pan
 * applies only on the axes enabled through setMoveActionWork. Each change is followed by
 * notifyObservers, which reaches observers only if ImageZoomState marked itself changed.
 * setZoomState and setShowBounceViewListener must be called before touches arrive, because onTouch
 * uses both without null checks.
 */
package com.arcsoft.magicshotstudio.ui.drama;

import android.view.MotionEvent;
import android.view.View;

import com.arcsoft.magicshotstudio.utils.ArcLog;

public class SimpleImageZoomListener implements View.OnTouchListener {
    private static final String TAG = "ArcSoft_SimpleImageZoomListener";

    private ImageZoomState mState;
    private float mPoint0_X = 0f;
    private float mPoint0_Y = 0f;
    private float mPoint1_X = 0f;
    private float mPoint1_Y = 0f;
    private float mDistance = 0f;

    private final float SENSIBILITY = 1.0f;
    private boolean mbIsZoomOperate = true;
    private boolean mIsZoomAction = false;
    private boolean mIsHorizontalMoveWork = false;
    private boolean mIsVerticalMoveWork = false;

    //need stop the bounce animation ,or resume the animation
    private ShowBounceViewListener mShowBounceViewListener = null;

    public SimpleImageZoomListener() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent motionevent) {
        ArcLog.e(TAG, "SimpleImageZoomList onTouch");
        int action = motionevent.getAction();

        int pointNum = motionevent.getPointerCount();
        // This flag is cleared on every event and set only by a two-finger move, so dealMinZoom
        // acts only when the latest event was a pinch step.
        mIsZoomAction = false;
        ArcLog.e(TAG, "SimpleImageZoomList pointNum = " + pointNum);

        // Events with three or more pointers match neither branch and change nothing.
        if (1 == pointNum) {
            //while mIsMunualMode == false, can slide screen
            if (!mIsMunualMode) {
                float mX = motionevent.getX();
                float mY = motionevent.getY();
                switch (action) {
                    // Down sets both the tap origin (sX01/sY01) and the running last position that
                    // moves are measured from.
                    case MotionEvent.ACTION_DOWN:
                        sX01 = mX;
                        sY01 = mY;
                        sX = mX;
                        sY = mY;
                        mShowBounceViewListener.actionDown((int) mX, (int) mY);
                        break;
                    case MotionEvent.ACTION_UP:
                        mShowBounceViewListener.actionUp();

                        if (motionevent.getX() == sX01 && motionevent.getY() == sY01) {
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Pixel movement becomes a pan fraction. 100 px right on a 1000 px wide
                        // view at zoom 2 with aspect quotient 1 gives dx = 100 / 1000 / 2 = 0.05,
                        // so panX goes from 0.5 to 0.45. The quotient passed is the one stored by
                        // the previous getZoomX or getZoomY call.
                        float dx = (mX - sX) / v.getWidth() / mState.getZoomX(mState.getAspectQuotient());
                        float dy = (mY - sY) / v.getHeight() / mState.getZoomY(mState.getAspectQuotient());

                        if (mIsHorizontalMoveWork) {
                            mState.setPanX(mState.getPanX() - 1.0f * dx);
                        }

                        if (mIsVerticalMoveWork) {
                            mState.setPanY(mState.getPanY() - 1.0f * dy);
                        }
                        if (mIsHorizontalMoveWork || mIsVerticalMoveWork) {
                            // At minimum zoom setPanX and setPanY return early, so nothing is
                            // marked changed and this notify reaches no observer.
                            mState.notifyObservers();
                        }
                        // Moves are measured from the previous event, not from the down point.
                        sX = mX;
                        sY = mY;
                        break;
                    default:
                        break;
                }
            }
        } else if (2 == pointNum) {
            float touch0_X = 0f;
            float touch0_Y = 0f;
            float touch1_X = 0f;
            float touch1_Y = 0f;
            float curDistance = 0f;
            touch0_X = motionevent.getX(0);
            touch0_Y = motionevent.getY(0);
            touch1_X = motionevent.getX(1);
            touch1_Y = motionevent.getY(1);
            curDistance = getDistance(touch0_X, touch0_Y, touch1_X, touch1_Y);

            switch (action) {
                case MotionEvent.ACTION_MOVE:

                    // Each finger's movement since its last recorded point is scaled as in the
                    // one-finger case. The pan then moves by their average, so fingers moving 40
                    // px and 20 px to the right pan as if by 30 px.
                    float dx0 = (touch0_X - mPoint0_X) / v.getWidth() / mState.getZoomX(mState.getAspectQuotient());
                    float dy0 = (touch0_Y - mPoint0_Y) / v.getHeight() / mState.getZoomY(mState.getAspectQuotient());

                    float dx1 = (touch1_X - mPoint1_X) / v.getWidth() / mState.getZoomX(mState.getAspectQuotient());
                    float dy1 = (touch1_Y - mPoint1_Y) / v.getHeight() / mState.getZoomY(mState.getAspectQuotient());

                    if (mIsHorizontalMoveWork) {
                        mState.setPanX(mState.getPanX() - (dx0 + dx1) / 2 * 1.0f);
                    }

                    if (mIsVerticalMoveWork) {
                        mState.setPanY(mState.getPanY() - (dy0 + dy1) / 2 * 1.0f);
                    }
                    if (mIsHorizontalMoveWork || mIsVerticalMoveWork) {
                        mState.notifyObservers();
                    }
                    mPoint0_X = touch0_X;
                    mPoint0_Y = touch0_Y;
                    mPoint1_X = touch1_X;
                    mPoint1_Y = touch1_Y;

                    // Zoom scales by the distance ratio: fingers going from 200 px to 300 px apart
                    // multiply the zoom by 1.5, and setZoom clamps the result. mDistance comes
                    // from the pointer-down case or from the previous move.
                    mState.setZoom(mState.getZoom() * curDistance / mDistance);
                    mState.notifyObservers();

                    mDistance = curDistance;
                    mIsZoomAction = true;
                    mPoint0_X = touch0_X;
                    mPoint0_Y = touch0_Y;
                    mPoint1_X = touch1_X;
                    mPoint1_Y = touch1_Y;
                    break;

                // getAction keeps the pointer index, so this case is the pointer at index 1
                // lifting. The remaining finger 0 becomes the one-finger reference, so the next
                // single-finger move starts where that finger is.
                case MotionEvent.ACTION_POINTER_2_UP:
                    sX = touch0_X;
                    sY = touch0_Y;
                    mShowBounceViewListener.endAllBounceView(false);
                    mShowBounceViewListener.resetDirection();

                    break;

                // With no index bits this matches the pointer at index 0 lifting, which leaves
                // finger 1 as the reference.
                case MotionEvent.ACTION_POINTER_UP:
                    sX = touch1_X;
                    sY = touch1_Y;
                    mShowBounceViewListener.endAllBounceView(false);
                    mShowBounceViewListener.resetDirection();

                    break;

                // A second finger landing sets the baseline points and distance that the first
                // pinch move compares against.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    mPoint0_X = touch0_X;
                    mPoint0_Y = touch0_Y;
                    mPoint1_X = touch1_X;
                    mPoint1_Y = touch1_Y;
                    mDistance = curDistance;
                    mShowBounceViewListener.resetDirection();
                    mbIsZoomOperate = true;
                    break;
                default:
                    break;
            }
        }
        // Returning false leaves the event unconsumed, so the view's own onTouchEvent also runs.
        return false;
    }

    /**
     * Acts only after a pinch step: at minimum zoom the bounce views start, otherwise they end
     * with stopAnim true.
     */
    public void dealMinZoom() {
        if (mIsZoomAction) {
            if (mState.minZoom()) {
                mShowBounceViewListener.startAllBounceView();
            } else {
                mShowBounceViewListener.endAllBounceView(true);
            }
        }
    }

    public boolean ismIsMunualMode() {
        return mIsMunualMode;
    }

    public void setmIsMunualMode(boolean mIsMunualMode) {
        this.mIsMunualMode = mIsMunualMode;
    }

    /**
     * Euclidean distance; for example, (0,0) and (3,4) give 5.
     */
    private float getDistance(float point1_x, float point1_y, float point2_x, float point2_y) {
        double sumX = Math.pow(point1_x - point2_x, 2);
        double sumY = Math.pow(point1_y - point2_y, 2);
        return (float) Math.pow(sumX + sumY, 0.5);
    }

    public void setZoomState(ImageZoomState state) {
        mState = state;
    }

    //while mIsMunualMode == false, can slide screen
    private boolean mIsMunualMode;

    //    touch-down position
    private float sX01;
    private float sY01;
    //    last touch position
    private float sX;
    private float sY;

    public void setMoveActionWork(boolean isHorizontalMoveWork, boolean isVerticalMoveWork) {
        mIsHorizontalMoveWork = isHorizontalMoveWork;
        mIsVerticalMoveWork = isVerticalMoveWork;
    }

    public void setShowBounceViewListener(ShowBounceViewListener showBounceViewListener) {
        mShowBounceViewListener = showBounceViewListener;
    }
}
