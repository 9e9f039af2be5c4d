/*
 * Draws a circular dial whose cursor the user drags around a ring to pick an angle, and reports
 * that angle to a MotionBlurProgressListener. The constructor reads the drawables, cursor offset,
 * start position and direction from XML attributes, then initUI lays out the ring and puts the
 * cursor at its start. A touch moves the cursor by projecting the finger onto the ring. The screen
 * angle, clockwise from the top, becomes a user angle relative to the start position and
 * direction, and getAngle receives it, while a release or cancel calls doMotionBlur. onDraw
 * advances a press animation by one step per call and re-invalidates until the animation settles.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.arcsoft.magicshotstudio.R;

public class MotionBlurWidget extends View {

	private int mCircleCenterX;
	private int mCircleCenterY;
	private int mCursorSize = 0;
	private int mCircleRadius = 0;
	/**
	 * Angle reported to the listener, kept in 0..359 and counted from the start position in the
	 * configured direction; the 5dp cursor nudges in updateCursorPosition and setCursorPosition
	 * also read it.
	 */
	private int mUserDegree = 0;
	/**
	 * Values matched against the integer attributes read at construction for the cursor's start
	 * point and turning direction.
	 */
	private final int INITIAL_POSITION_TOP = 0;
	private final int INITIAL_POSITION_LEFT = 1;
	private final int INITIAL_POSITION_RIGHT = 2;
	private final int INITIAL_POSITION_BOTTOM = 3;
	private final int DIRECTION_COUNTER_CLOCK_WISE = 0;
	private final int DIRECTION_CLOCK_WISE = 1;
	private Drawable mCursorDrawableNor = null, mCursorDrawablePre = null;
	private Drawable mBackgroundDrawable = null;
	/**
	 * Cursor square in view coordinates; it is both the touch-down hit area and the bounds given
	 * to the cursor drawables, so each move updates it before calling setBounds.
	 */
	private Rect mCursorBound = null;
	private MotionBlurProgressListener mListener = null;
	private final boolean TEST_CODE = false;

	/**
	 * Set only when a gesture begins inside mCursorBound; it gates dragging and decides whether
	 * onDraw grows or shrinks the press animation.
	 */
	private boolean mCursorPressed = false;
	private Paint mPaint, mCursorPaint = null;

	private int mRippleColorRed, mRippleColorGreen, mRippleColorBlue = 0; // 点击外层动画效果的RGB颜色值
	private int mMinAlpha, mMaxAlpha = 0; // 点击外层动画效果系数的最值
	private float mMinScale, mMaxScale = 0; // 拖动图片动画效果系数的最值
	private float mMinTranslucentCircleScale, mMaxTranslucentCircleScale; // 点击外层动画效果的半径系数的最值
	private int mAnimationFrameCount; // 动画帧卡数
	private int mAlphaStepValue; // 外层圆动画效果的透明度增量
	private float mScaleStepValue; // 拖动图片的图片放大倍数增量
	private float mTranslucentCircleScaleStepValue; // 外层圆动画效果的半径系数增量
	private int mCurAlpha; // 点击外层动画效果当前透明度
	private float mCurScale; // 拖动图片动画效果当前的放大倍数
	private float mCurTranslucentCircleScale; // 点击外层动画效果当前的半径系数

	public MotionBlurWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		mMinAlpha = 0;
		mMaxAlpha = 120;
		mMinScale = 1;
		mMaxScale = 1.2f;
		mMinTranslucentCircleScale = 0.5f;
		mMaxTranslucentCircleScale = 0.8f;
		mAnimationFrameCount = 6; // 动画帧数
		// Integer division: 120 / 6 gives 20 per frame, so the ripple reaches full alpha in six
		// frames.
		mAlphaStepValue = (mMaxAlpha - mMinAlpha) / mAnimationFrameCount; // 外层圆透明度的增量
		mScaleStepValue = (mMaxScale - mMinScale) / mAnimationFrameCount;
		mTranslucentCircleScaleStepValue = (mMaxTranslucentCircleScale - mMinTranslucentCircleScale) / mAnimationFrameCount;
		mCurAlpha = mMinAlpha;
		mCurScale = mMinScale;
		mCurTranslucentCircleScale = mMinTranslucentCircleScale;

		mPaint = new Paint();

		mCursorPaint = new Paint();
		mCursorPaint.setStyle(Paint.Style.FILL);

		// Indexes 0 to 5 of this attribute set supply the normal cursor, the pressed cursor, the
		// background, the cursor overflow, the start position and the direction, in that order.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);

		mCursorDrawableNor = ta.getDrawable(0);
		mCursorDrawablePre = ta.getDrawable(1);
		mBackgroundDrawable = ta.getDrawable(2);

		mCursorOffset = ta.getDimensionPixelSize(3, 0);
		mInitialPosition = ta.getInt(4, INITIAL_POSITION_TOP);
		mDirection = ta.getInt(5, DIRECTION_CLOCK_WISE);

		ta.recycle();

		// The ripple colour's own alpha replaces the 120 above as the ceiling, so the step is
		// recomputed; an alpha of 100 gives 16 per frame, reaching 96 after six frames and
		// clamping to 100 on the seventh.
		final int color = context.getResources().getColor(R.color.winset_ripple_light);
		mMaxAlpha = Color.alpha(color);
		mAlphaStepValue = (mMaxAlpha - mMinAlpha) / mAnimationFrameCount; // 外层圆透明度的增量
		mRippleColorRed = Color.red(color);
		mRippleColorGreen = Color.green(color);
		mRippleColorBlue = Color.blue(color);

		initUI();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width, height = 0;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Under an AT_MOST spec the view asks for the background plus the overflow on both sides
		// plus 6dp, so a 200px background, a 10px offset and density 2 give 232; other modes take
		// the spec size as given.
		if (widthMode == MeasureSpec.AT_MOST) {
			width = mBackgroundDrawable.getIntrinsicWidth() + mCursorOffset * 2 + dpToPixel(6);
			widthSize = width;
		}
		if (heightMode == MeasureSpec.AT_MOST) {
			height = mBackgroundDrawable.getIntrinsicHeight() + mCursorOffset * 2 + dpToPixel(6);
			heightSize = height;
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Converts dp to pixels with the default display's density, rounded; 5dp at density 3 gives
	 * 15.
	 */
	private int dpToPixel(int dp) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return Math.round(dp * metrics.density);
	}

	private final int mInitialPosition;
	private final int mDirection;
	private final int mCursorOffset;// 光标显示溢出背景图片范围，主要针对360度拖动光标的情况

	private void initUI() {
		// The ring centre sits at the middle of the background, shifted by the overflow margin in
		// which the cursor may stick out past the background.
		mCircleCenterX = mBackgroundDrawable.getIntrinsicWidth() / 2 + mCursorOffset;
		mCircleCenterY = mBackgroundDrawable.getIntrinsicHeight() / 2 + mCursorOffset;

		mBackgroundDrawable.setBounds(mCursorOffset, mCursorOffset, mCursorOffset + mBackgroundDrawable.getIntrinsicWidth(),
				mCursorOffset + mBackgroundDrawable.getIntrinsicHeight());
		mCursorSize = mCursorDrawableNor.getIntrinsicWidth();
		mCircleRadius = mBackgroundDrawable.getIntrinsicWidth() / 2 - dpToPixel(2);

		// Must follow the centre and cursor size assignments, which it reads; the drawables'
		// bounds are then set from its result.
		initCursorPosition();

		if (mCursorDrawableNor != null) {
			mCursorDrawableNor.setBounds(mCursorBound);
		}
		if (mCursorDrawablePre != null) {
			mCursorDrawablePre.setBounds(mCursorBound);
		}
	}

	/**
	 * Places the cursor square flush with one edge of the box twice the centre's size, at the
	 * chosen start point; for RIGHT with centre x 110 and a 40px cursor, left is 180 and right
	 * 220. An unknown start value leaves left and top at 0.
	 */
	private void initCursorPosition() {
		mCursorBound = new Rect();
		switch (mInitialPosition) {
		case INITIAL_POSITION_TOP:
			mCursorBound.left = mCircleCenterX - mCursorSize / 2;
			mCursorBound.top = 0;
			break;
		case INITIAL_POSITION_LEFT:
			mCursorBound.left = 0;
			mCursorBound.top = mCircleCenterY - mCursorSize / 2;
			break;
		case INITIAL_POSITION_RIGHT:
			mCursorBound.left = mCircleCenterX * 2 - mCursorSize;
			mCursorBound.top = mCircleCenterY - mCursorSize / 2;
			break;
		case INITIAL_POSITION_BOTTOM:
			mCursorBound.left = mCircleCenterX - mCursorSize / 2;
			mCursorBound.top = mCircleCenterY * 2 - mCursorSize;
			break;
		}
		mCursorBound.right = mCursorBound.left + mCursorSize;
		mCursorBound.bottom = mCursorBound.top + mCursorSize;
	}

	/**
	 * doMotionBlur receives the user angle when a drag ends, 300ms after release or at once on
	 * cancel; getAngle receives it on every drag move and on setCursorPosition.
	 */
	public interface MotionBlurProgressListener {
		public void doMotionBlur(int degree);

		public void getAngle(int value);
	}

	public void setListener(MotionBlurProgressListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		// Three concentric strokes: a faint dark ring just outside the cursor track, a wider one
		// just inside it, and a translucent light ring on the track itself.
		mPaint.setColor(Color.argb(50, 0, 0, 0));

		canvas.drawCircle(mCircleCenterX, mCircleCenterY, mCircleRadius + 2, mPaint);
		mPaint.setStrokeWidth(4);
		mPaint.setColor(Color.argb(30, 0, 0, 0));
		canvas.drawCircle(mCircleCenterX, mCircleCenterY, mCircleRadius - 2, mPaint);
		mPaint.setStrokeWidth(dpToPixel(2));
		mPaint.setColor(Color.argb(0x99, 250, 250, 250));
		canvas.drawCircle(mCircleCenterX, mCircleCenterY, mCircleRadius, mPaint);
		// While pressed, each frame raises the ripple alpha by one step and the cursor scale by
		// about 0.033 toward 1.2, with the ripple radius held at 0.8 of the cursor width; once
		// released, both step back toward their minimums and the ripple radius shrinks by 0.05 per
		// frame from 0.8 to 0.5.
		if (mCursorPressed) {
			if (mCurAlpha <= mMaxAlpha) {
				mCurAlpha = Math.min(mMaxAlpha, mCurAlpha + mAlphaStepValue);
				mCurTranslucentCircleScale = mMaxTranslucentCircleScale;

				mCursorPaint.setColor(Color.argb(mCurAlpha, mRippleColorRed, mRippleColorGreen, mRippleColorBlue));
				canvas.drawCircle(mCursorBound.centerX(), mCursorBound.centerY(), mCursorBound.width() * mCurTranslucentCircleScale,
						mCursorPaint);
			}
			if (mCurScale <= mMaxScale) {
				mCurScale = Math.min(mMaxScale, mCurScale + mScaleStepValue);
				canvas.save();
				canvas.scale(mCurScale, mCurScale, mCursorBound.centerX(), mCursorBound.centerY());
				mCursorDrawableNor.draw(canvas);
				canvas.restore();
			}
			// Another frame is requested only while either value is short of its limit, so the
			// loop stops once the animation settles.
			if (mCurAlpha < mMaxAlpha || mCurScale < mMaxScale) {
				invalidate();
			}
		} else {
			if (mCurAlpha > mMinAlpha) {
				mCurAlpha = Math.max(mMinAlpha, mCurAlpha - mAlphaStepValue);
				mCurTranslucentCircleScale = Math.max(mMinTranslucentCircleScale, mCurTranslucentCircleScale
						- mTranslucentCircleScaleStepValue);
				mCursorPaint.setColor(Color.argb(mCurAlpha, mRippleColorRed, mRippleColorGreen, mRippleColorBlue));
				canvas.drawCircle(mCursorBound.centerX(), mCursorBound.centerY(), mCursorBound.width() * mCurTranslucentCircleScale,
						mCursorPaint);
			}
			// The clamps keep mCurScale at 1 or above, so the cursor is drawn on every unpressed
			// frame.
			if (mCurScale >= mMinScale) {
				mCurScale = Math.max(mMinScale, mCurScale - mScaleStepValue);
				canvas.save();
				canvas.scale(mCurScale, mCurScale, mCursorBound.centerX(), mCursorBound.centerY());
				mCursorDrawableNor.draw(canvas);
				canvas.restore();
			}
			if (mCurAlpha > mMinAlpha || mCurScale > mMinScale) {
				invalidate();
			}
		}
	}

	/**
	 * Projects the touch point onto the track along the ray from the centre and measures its angle
	 * clockwise from 12 o'clock; each quadrant takes atan of the ratio that spans its 90° and adds
	 * 0, 90, 180 or 270. A touch 30px right of and 30px above the centre lands at 45°.
	 */
	private void updateCursorPositionAndUserDegree(float x, float y) {
		PointF rectCursor = new PointF();
		// 以距离为直角边构造矩形
		float tempX = (mCircleCenterX - x);
		float tempY = (mCircleCenterY - y);
		tempX = Math.abs(tempX);
		tempY = Math.abs(tempY);

		// 获取鼠标点距离
		float distance = (float) Math.sqrt(tempX * tempX + tempY * tempY);
		// 计算鼠标落脚点坐标
		tempX = mCircleRadius * tempX / distance;
		tempY = mCircleRadius * tempY / distance;
		int drawDegree = 0;

		// Points level with the centre on the right fall to the lower branch and give 90; points
		// straight above take the upper-left branch, where the ratio is infinite and atan gives
		// 90°, landing near 360, which the modulo in updateUserDegreeFromDrawDegree folds back.
		if (x > mCircleCenterX) {
			rectCursor.x = mCircleCenterX + tempX;
			if (y < mCircleCenterY) {
				rectCursor.y = mCircleCenterY - tempY;
				drawDegree = (int) (Math.atan(tempX / tempY) * 180 / Math.PI);
			} else {
				rectCursor.y = mCircleCenterY + tempY;
				drawDegree = (int) (Math.atan(tempY / tempX) * 180 / Math.PI) + 90;
			}
		} else {
			rectCursor.x = mCircleCenterX - tempX;
			if (y < mCircleCenterY) {
				rectCursor.y = mCircleCenterY - tempY;
				drawDegree = (int) (Math.atan(tempY / tempX) * 180 / Math.PI) + 270;
			} else {
				rectCursor.y = mCircleCenterY + tempY;
				drawDegree = (int) (Math.atan(tempX / tempY) * 180 / Math.PI) + 180;
			}
		}

		// Must run first, because updateCursorPosition reads the new mUserDegree for its nudge.
		updateUserDegreeFromDrawDegree(drawDegree);
		updateCursorPosition(rectCursor);
	}

	/**
	 * Centres the cursor square on the track point, then nudges it by up to 5dp along a diamond
	 * keyed to mUserDegree: 5dp left at 0, down at 90, right at 180 and up at 270. At 45 with 5dp
	 * = 10px, top gains 5 and left loses 5, and each int += float truncates.
	 */
	private void updateCursorPosition(PointF rect) {
		float tempx = 0, tempy = 0;
		tempx = dpToPixel(5);
		tempy = dpToPixel(5);

		mCursorBound.left = (int) rect.x - mCursorSize / 2;
		mCursorBound.top = (int) rect.y - mCursorSize / 2;

		if (mUserDegree >= 0 && 90 >= mUserDegree) {
			mCursorBound.top += tempy / 90.0f * mUserDegree;
			mCursorBound.left -= tempx / 90.0f * (90 - mUserDegree);
		} else if (mUserDegree > 90 && mUserDegree <= 180) {
			mCursorBound.top += tempy / 90.0f * (180 - mUserDegree);
			mCursorBound.left += tempx / 90.0f * (mUserDegree - 90);
		} else if (mUserDegree > 180 && mUserDegree <= 270) {
			mCursorBound.top -= tempy / 90.0f * (mUserDegree - 180);
			mCursorBound.left += tempx / 90.0f * (270 - mUserDegree);
		} else if (mUserDegree > 270 && mUserDegree < 360) {
			mCursorBound.top -= tempy / 90.0f * (359 - mUserDegree);
			mCursorBound.left -= tempx / 90.0f * (mUserDegree - 270);
		}
		mCursorBound.right = mCursorBound.left + mCursorSize;
		mCursorBound.bottom = mCursorBound.top + mCursorSize;
		mCursorDrawableNor.setBounds(mCursorBound);
		if (mCursorDrawablePre != null) {
			mCursorDrawablePre.setBounds(mCursorBound);
		}
	}

	/**
	 * Inverse of updateUserDegreeFromDrawDegree: it negates for counter-clockwise, adds the start
	 * position's offset from the top, and wraps into 0..359, with the added 720 keeping the
	 * operand of % non-negative. Counter-clockwise from the left, user 30 gives -30 + 270 = 240.
	 */
	private int exangeUserDegreeToDrawDegree(int userDegree) {
		int retDegree = userDegree;

		switch (mDirection) {
		case DIRECTION_CLOCK_WISE:
		default:
			break;
		case DIRECTION_COUNTER_CLOCK_WISE:
			retDegree = -userDegree;
			break;
		}

		switch (mInitialPosition) {
		case INITIAL_POSITION_TOP:
		default:
			break;
		case INITIAL_POSITION_LEFT:
			retDegree += 270;
			break;
		case INITIAL_POSITION_RIGHT:
			retDegree += 90;
			break;
		case INITIAL_POSITION_BOTTOM:
			retDegree += 180;
			break;
		}
		retDegree = (retDegree + 720) % 360;
		return retDegree;
	}

	/**
	 * Maps a clockwise-from-top angle to the user angle by adding the complement of the start
	 * offset, then negating for counter-clockwise. Draw 240 from a left, counter-clockwise start
	 * gives 330, then -330, then 390 % 360 = 30, which matches the example in
	 * exangeUserDegreeToDrawDegree.
	 */
	private void updateUserDegreeFromDrawDegree(int drawDegree) {
		int retDegree = drawDegree;

		switch (mInitialPosition) {
		case INITIAL_POSITION_TOP:
		default:
			break;
		case INITIAL_POSITION_LEFT:
			retDegree += 90;
			break;
		case INITIAL_POSITION_RIGHT:
			retDegree += 270;
			break;
		case INITIAL_POSITION_BOTTOM:
			retDegree += 180;
			break;
		}

		switch (mDirection) {
		case DIRECTION_CLOCK_WISE:
		default:
			break;
		case DIRECTION_COUNTER_CLOCK_WISE:
			retDegree = -retDegree;
			break;
		}

		mUserDegree = (retDegree + 720) % 360;
	}

	public int getCurDegree() {
		return mUserDegree;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("TouchEvent", "OnTouchEvent");
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		// getAction is compared unmasked, so secondary-pointer actions fall to default.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Only a down inside the cursor square starts a drag; elsewhere the gesture is still
			// consumed but moves are ignored.
			if (mCursorBound.contains((int) x, (int) y)) {
				mCursorPressed = true;
			}
			break;
		// Runs on every release, whether or not a drag began; the posted task reads mUserDegree
		// when it runs 300ms later and does nothing if release() has cleared the listener by then.
		case MotionEvent.ACTION_UP:
			mCursorPressed = false;
			invalidate();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.doMotionBlur(mUserDegree);
					}
				}
			}, 300);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCursorPressed) {
				updateCursorPositionAndUserDegree(event.getX(), event.getY());
				if (mListener != null) {
					mListener.getAngle(mUserDegree);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mCursorPressed = false;
			if (mListener != null) {
				mListener.doMotionBlur(mUserDegree);
			}
			break;
		default:
			break;
		}
		// Every event redraws so the press animation starts or reverses, and returning true keeps
		// the following MOVE and UP events coming to this view.
		invalidate();
		return true;
	}

	/**
	 * Moves the cursor to a user angle without a touch: normalising maps any value from -360
	 * upward into 0..359, trigonometry places the draw angle on the track, and the same 5dp nudge
	 * as a drag is applied. It reports getAngle but not doMotionBlur.
	 */
	public void setCursorPosition(int userDegree) {
		mUserDegree = (userDegree + 360) % 360;
		int drawDegree = exangeUserDegreeToDrawDegree(mUserDegree);

		// Sine gives the horizontal and cosine the vertical offset in each quadrant from the point
		// (radius, radius). For example, 90 with radius 100 gives left 200 and top 100 before the
		// shifts below move that point to the ring centre and the cursor onto it, as a drag does.
		if (drawDegree >= 0 && drawDegree <= 90) {

			double _radian = (drawDegree) * Math.PI / 180.0;
			int tempX = (int) (Math.sin(_radian) * mCircleRadius);
			int tempY = (int) (Math.cos(_radian) * mCircleRadius);

			mCursorBound.left = tempX + mCircleRadius;
			mCursorBound.top = mCircleRadius - tempY;
		} else if (drawDegree <= 180) {

			double _radian = (180 - drawDegree) * Math.PI / 180.0;
			int tempX = (int) (Math.sin(_radian) * mCircleRadius);
			int tempY = (int) (Math.cos(_radian) * mCircleRadius);

			mCursorBound.left = tempX + mCircleRadius;
			mCursorBound.top = tempY + mCircleRadius;
		} else if (drawDegree <= 270) {

			double _radian = (drawDegree - 180) * Math.PI / 180.0;
			int tempX = (int) (Math.sin(_radian) * mCircleRadius);
			int tempY = (int) (Math.cos(_radian) * mCircleRadius);

			mCursorBound.left = mCircleRadius - tempX;
			mCursorBound.top = tempY + mCircleRadius;
		} else {
			double _radian = (360 - drawDegree) * Math.PI / 180.0;
			int tempX = (int) (Math.sin(_radian) * mCircleRadius);
			int tempY = (int) (Math.cos(_radian) * mCircleRadius);

			mCursorBound.left = mCircleRadius - tempX;
			mCursorBound.top = mCircleRadius - tempY;
		}

		mCursorBound.left += mCircleCenterX - mCircleRadius - mCursorSize;
		mCursorBound.top += mCircleCenterY - mCircleRadius - mCursorSize;

		float adjustx = 0, adjusty = 0; // 按角度对光标矩形框位置作直线修正
		adjustx = dpToPixel(5);
		adjusty = dpToPixel(5);
		if (mUserDegree >= 0 && 90 >= mUserDegree) {
			mCursorBound.top += adjusty / 90.0f * (mUserDegree);
			mCursorBound.left -= adjustx / 90.0f * (90 - mUserDegree);
		} else if (mUserDegree > 90 && mUserDegree <= 180) {
			mCursorBound.top += adjusty / 90.0f * (180 - mUserDegree);
			mCursorBound.left += adjustx / 90.0f * (mUserDegree - 90);
		} else if (mUserDegree > 180 && mUserDegree <= 270) {
			mCursorBound.top -= adjusty / 90.0f * (mUserDegree - 180);
			mCursorBound.left += adjustx / 90.0f * (270 - mUserDegree);
		} else if (mUserDegree > 270 && mUserDegree <= 359) {
			mCursorBound.top -= adjusty / 90.0f * (359 - mUserDegree);
			mCursorBound.left -= adjustx / 90.0f * (mUserDegree - 270);
		}

		// Subtracting the whole cursor size above and adding half of it back here leaves the
		// square centred on the track point; a 40px cursor ends up shifted by -20.
		mCursorBound.left += (mCursorSize / 2);
		mCursorBound.top += (mCursorSize / 2);

		mCursorBound.right = mCursorBound.left + mCursorSize;
		mCursorBound.bottom = mCursorBound.top + mCursorSize;
		mCursorDrawableNor.setBounds(mCursorBound);
		if (mCursorDrawablePre != null) {
			mCursorDrawablePre.setBounds(mCursorBound);
		}

		if (mListener != null) {
			mListener.getAngle(mUserDegree);
		}
		invalidate();
	}

	/**
	 * Clears the listener so later events and any pending release callback report nothing.
	 */
	public void release() {
		mListener = null;
	}
}
