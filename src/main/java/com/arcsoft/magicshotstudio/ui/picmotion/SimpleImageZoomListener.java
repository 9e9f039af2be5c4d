/*
 * Turns touches on a view into pan and zoom changes on a shared ImageZoomState, calling
 * notifyObservers after each change. A single finger drags the image. Two fingers pinch to scale
 * it, and their averaged movement also pans it. Finger down, up and pointer changes are passed to
 * a ShowBounceViewListener. onTouch uses the state and that listener without null checks, so
 * setZoomState and setShowBounceViewListener must be called before any touch arrives.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import android.view.MotionEvent;
import android.view.View;

import com.arcsoft.magicshotstudio.utils.ArcLog;

public class SimpleImageZoomListener implements View.OnTouchListener
{
	private ImageZoomState mState;

	private float mDownX;
	private float mDownY;

	private float mLastX;
	private float mLastY;

	private float mPoint0_X = 0;
	private float mPoint0_Y = 0;
	private float mPoint1_X = 0;
	private float mPoint1_Y = 0;

	/**
	 * Finger spacing at the previous pinch event and the divisor for the next zoom ratio; it is
	 * set when the second finger goes down.
	 */
	private float mDistance = 0f;

	private static final String TAG = "ArcSoft_SimpleImageZoomListener";
	private final float SENSIBILITY = 1f;
	private boolean mbIsZoomOperate = true;

	/**
	 * Cleared at the start of every onTouch and set only by a two-finger move, so it reflects just
	 * the latest event.
	 */
	private boolean mIsZoomAction = false;

	/**
	 * Per-axis pan switches set by setMoveActionWork; with both off, drags change no pan and send
	 * no notification, though pinch zoom still applies.
	 */
	private boolean mIsHorizontalMoveWork = false;
	private boolean mIsVerticalMoveWork = false;

	private ShowBounceViewListener mShowBounceViewListener = null;

	/**
	 * When set, single-finger events are ignored entirely, including the down that records the
	 * drag origin.
	 */
	private boolean mIsMunualMode;

	public boolean onTouch(View v, MotionEvent event)
	{
		ArcLog.e(TAG, "SimpleImageZoomList onTouch");

		int action = event.getAction();

		int pointNum = event.getPointerCount();

		mIsZoomAction = false;

		ArcLog.e(TAG, "SimpleImageZoomList pointNum = " + pointNum);

		if (pointNum == 1)
		{
			if (ismIsMunualMode())
			{
				return false;
			}
			float curX, curY;

			curX = event.getX();
			curY = event.getY();

			switch (action)
			{
			case MotionEvent.ACTION_DOWN: // Single finger down

				mDownX = curX;
				mDownY = curY;
				mLastX = curX;
				mLastY = curY;

				mShowBounceViewListener.actionDown((int) curX, (int) curY);
				break;

			case MotionEvent.ACTION_UP: // Single finger lift
				mShowBounceViewListener.actionUp();

				if (event.getX() == mDownX && event.getY() == mDownY)
				{

				}
				break;

			case MotionEvent.ACTION_MOVE: // Single finger moves
				// Drag distance in x and y directions, relative to view size and zoom
				float difX = curX - mLastX;
				float difY = curY - mLastY;
				// Pixels become a fraction of the view and then of the zoomed image: a 50 px drag
				// on a 500 px wide view, where getZoomX returns 2, gives 50 / 500 / 2 = 0.05,
				// which is subtracted from panX.
				difX /= v.getWidth();
				difY /= v.getHeight();
				difX = difX / (mState
						.getZoomX(mState.getAspectQuotient()));
				difY = difY / (mState
						.getZoomY(mState.getAspectQuotient()));

				if (mIsHorizontalMoveWork)
				{
					mState.setPanX(mState.getPanX() - difX * SENSIBILITY);
				}
				if (mIsVerticalMoveWork)
				{
					mState.setPanY(mState.getPanY() - difY * SENSIBILITY);
				}

				if (mIsHorizontalMoveWork || mIsVerticalMoveWork)
				{
					mState.notifyObservers();
				}

				mLastX = curX;
				mLastY = curY;
				break;
			}

		}
		else if (pointNum == 2)
		{
			float touch0_X = event.getX(0);
			float touch0_Y = event.getY(0);
			float touch1_X = event.getX(1);
			float touch1_Y = event.getY(1);

			float distance = getDistance(touch0_X, touch0_Y, touch1_X,
					touch1_Y);

			switch (action)
			{
			case MotionEvent.ACTION_MOVE:
				float difX0 = touch0_X - mPoint0_X;
				float difY0 = touch0_Y - mPoint0_Y;
				float difX1 = touch1_X - mPoint1_X;
				float difY1 = touch1_Y - mPoint1_Y;

				difX0 /= v.getWidth();
				difY0 /= v.getHeight();
				difX0 = difX0 / (mState
						.getZoomX(mState.getAspectQuotient()));
				difY0 = difY0 / (mState
						.getZoomY(mState.getAspectQuotient()));

				difX1 /= v.getWidth();
				difY1 /= v.getHeight();
				difX1 = difX1 / (mState
						.getZoomX(mState.getAspectQuotient()));
				difY1 = difY1 / (mState
						.getZoomY(mState.getAspectQuotient()));

				if (mIsHorizontalMoveWork)
				{
					// Pan follows the midpoint of the two fingers, the mean of their normalised
					// moves.
					mState.setPanX(mState.getPanX()
							- (difX0 + difX1) / 2f * SENSIBILITY);
				}

				if (mIsVerticalMoveWork)
				{
					mState.setPanY(mState.getPanY()
							- (difY0 + difY1) / 2f * SENSIBILITY);
				}

				if (mIsHorizontalMoveWork || mIsVerticalMoveWork)
				{
					mState.notifyObservers();
				}
				// renew
				mPoint0_X = touch0_X;
				mPoint0_Y = touch0_Y;
				mPoint1_X = touch1_X;
				mPoint1_Y = touch1_Y;

				// zoom
				mState.setZoom(mState.getZoom() * distance / mDistance);
				mState.notifyObservers();
				mDistance = distance;

				mIsZoomAction = true;

				mPoint0_X = touch0_X;
				mPoint0_Y = touch0_Y;
				mPoint1_X = touch1_X;
				mPoint1_Y = touch1_Y;

				break;

			case MotionEvent.ACTION_POINTER_DOWN:
			// Adding 0x100 puts pointer index 1 into the action code, so the second pointer going
			// down is matched as well as the first.
			case MotionEvent.ACTION_POINTER_DOWN + 0x100:
				mPoint0_X = touch0_X;
				mPoint0_Y = touch0_Y;
				mPoint1_X = touch1_X;
				mPoint1_Y = touch1_Y;

				mDistance = distance;

				mShowBounceViewListener.resetDirection();
				mbIsZoomOperate = true;
				break;

			case MotionEvent.ACTION_POINTER_UP:

				// Pointer 0 was lifted and pointer 1 stays down, so its position becomes the
				// origin for the next single-finger move and the drag does not jump.
				mLastX = touch1_X;
				mLastY = touch1_Y;

				mShowBounceViewListener.endAllBounceView(false);
				mShowBounceViewListener.resetDirection();
				break;
			case MotionEvent.ACTION_POINTER_UP + 0x100:
				// Pointer 1 was lifted, so pointer 0 continues the drag.
				mLastX = touch0_X;
				mLastY = touch0_Y;

				mShowBounceViewListener.endAllBounceView(false);
				mShowBounceViewListener.resetDirection();
				break;
			}
		}

		// Returning false lets the view's own onTouchEvent run for every event as well.
		return false;
	}

	/**
	 * Meant to be called after a touch is handled; only after a pinch move does it start the
	 * bounce views when the state reports minimum zoom, and end them otherwise.
	 */
	public void dealMinZoom()
	{
		if (mIsZoomAction)
		{
			if (mState.minZoom())
			{
				mShowBounceViewListener.startAllBounceView();

			}
			else
			{
				mShowBounceViewListener.endAllBounceView(true);
			}
		}
	}

	public boolean ismIsMunualMode()
	{
		return mIsMunualMode;
	}

	public void setmIsMunualMode(boolean mIsMunualMode)
	{
		this.mIsMunualMode = mIsMunualMode;
	}

	/**
	 * Euclidean distance; for example, (0,0) and (3,4) give 5.
	 */
	private float getDistance(float x1, float y1, float x2, float y2)
	{

		return (float) Math.pow(
				Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2), 0.5);

	}

	public void setZoomState(ImageZoomState state)
	{
		mState = state;
	}

	public void setMoveActionWork(boolean bIsHorizontalWork,
			boolean bIsVerticalWork)
	{
		mIsHorizontalMoveWork = bIsHorizontalWork;
		mIsVerticalMoveWork = bIsVerticalWork;
	}

	public void setShowBounceViewListener(ShowBounceViewListener l)
	{
		mShowBounceViewListener = l;
	}

}
