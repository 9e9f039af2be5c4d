/*
 * Draws an overscroll effect over an image rectangle: while a touch is held or a bounce-back runs,
 * glow and edge drawables are painted on the sides chosen in the CurrentDirection bitmask, with
 * glow alpha growing with the offset between the start and current points. Callers set the screen
 * size and image rect, open a bounce with startBounce or startAllBounce (which fake a 260-unit
 * pull), and close it with endSingleBounce, endAllBounce or actionUp. Closing while the shadow
 * rect is displaced starts a handler-driven animation that interpolates the current point back to
 * the start over ANIM_SPEED+1 ticks, after which reset clears all state. Separately,
 * updateArrowPositions and drawArrows place up and down arrows around a bar near a given point.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.utils.ArcLog;

public class BounceView extends View {

	private static final String TAG = "ArcSoft_BounceView:";

	public static final int DIR_ALL = 0;
	public static final int DIR_LEFT = 1;
	public static final int DIR_TOP = 2;
	public static final int DIR_RIGHT = 4;
	public static final int DIR_BOTTOM = 8;
	public static final int DIR_SHOW_ALL = 16;
	/**
	 * listType value for updateArrowPositions that puts both arrows at their rest positions beside
	 * the bar; it shares its value with DIR_TOP, but the two are read by different methods.
	 */
	public static final int RESET = 2;
	/**
	 * Bitmask of the DIR_* sides now showing a bounce, where DIR_ALL (0) means none. DIR_SHOW_ALL
	 * is tested by equality, so show-all mode holds only when no single-side bit is also set.
	 */
	public int CurrentDirection = DIR_LEFT | DIR_RIGHT;
	private static final int EDGE_WIDTH = 10;
	private static final int GLOW_WIDTH = 185;
	private static final int ANIM_SPEED = 10;

	public static final int NO_MOVE = 0;
	public static final int MOVE_UP = 1;
	public static final int MOVE_DOWN = -1;

	public static final int ARROW_WIDTH = 80;
	public static final int ARROW_HEIGHT = 80;
	private static final int OFFSET_X = 100;
	private static final int BAR_WIDTH = 80;
	private static final int BAR_HEIGHT = 20;
	private static final int OFFSET_Y = 10;

	public static final int BOUNCE_STYLE_ACC = 10;
	public static final int BOUNCE_STYLE_BOUNCE = 11;
	public static final int BOUNCE_STYLE_LINEAR = 12;
	public static final int BOUNCE_STYLE_DEC = 13;
	public static final int BOUNCE_STYLE_ACCDEC = 14;

	/**
	 * Pull start and current points: actionDown sets them from touch coordinates divided by 3,
	 * showBounce moves the current point by 260, and the bounce-back animation walks it back to
	 * the start.
	 */
	public float startX = 0;
	public float startY = 0;
	public float curX = 0;
	public float curY = 0;
	public boolean bTouching = false;
	private float dX;
	private float dY;

	private Context mContext = null;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private boolean bBounceBack = false;

	private Drawable mBitmapGlowLeft = null;
	private Drawable mBitmapGlowTop = null;
	private Drawable mBitmapGlowRight = null;
	private Drawable mBitmapGlowBottom = null;

	private Drawable mBitmapEdgeLeft = null;
	private Drawable mBitmapEdgeTop = null;
	private Drawable mBitmapEdgeRight = null;
	private Drawable mBitmapEdgeBottom = null;

	private Interpolator mInterpolator = null;
	
	/**
	 * Arrow layout written by updateArrowPositions; the values stay -1 until its first call.
	 */
	private int mBarX = -1;
	private int mBarY = -1;
	private int mArrowUpX = -1;
	public int mArrowUpY = -1;
	private int mArrowDownX = -1;
	public int mArrowDownY = -1;
	public boolean mUp = false;
	public boolean mDown = false;
	private int mAnimCount = 0;
	private Paint mPaint = null;
	/**
	 * rtImgRect is the image area clipped to the screen; mShadowRect is that area shrunk by the
	 * pull on the enabled sides, and isBouncing compares the two.
	 */
	private Rect rtImgRect = new Rect();
	private Rect rtScreenRect = new Rect();
	private RectF mShadowRect = new RectF();

	public BounceView(Context context) {
		super(context);
		mContext = context;
	}

	public BounceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Call after construction and before drawing: it loads every glow and edge drawable, defaults
	 * to the accelerate-decelerate style, clears all bounce bits and makes the image rect the
	 * screen size known at this point.
	 */
	public void init(){
		Resources res = mContext.getResources();
		mBitmapGlowLeft = res.getDrawable(R.drawable.overscroll_glow_left);
		mBitmapGlowTop = res.getDrawable(R.drawable.overscroll_glow_top);
		mBitmapGlowRight = res.getDrawable(R.drawable.overscroll_glow_right);
		mBitmapGlowBottom = res.getDrawable(R.drawable.overscroll_glow_bottom);

		mBitmapEdgeLeft = res.getDrawable(R.drawable.overscroll_edge_left);
		mBitmapEdgeTop = res.getDrawable(R.drawable.overscroll_edge_top);
		mBitmapEdgeRight = res.getDrawable(R.drawable.overscroll_edge_right);
		mBitmapEdgeBottom = res.getDrawable(R.drawable.overscroll_edge_bottom);

		setBounceStyle(BOUNCE_STYLE_ACCDEC); // default
		hideBounce(DIR_ALL);
		setDefaultRect();
		initPaint();
	}

	private void setDefaultRect() {
		updateScreenSize();
		setRect(new Rect(0, 0, screenWidth, screenHeight));
	}
	
	public void updateScreenSize() {
	}
	
	/**
	 * These sizes are also the clip bounds for setRect and the divisors in drawGlows, so set them
	 * before setting image rects.
	 */
	public void setBounceViewSize(int screenw, int screenh) {
		screenWidth = screenw;
		screenHeight = screenh;
		rtScreenRect.set(0, 0, screenWidth, screenHeight);
	}

	/**
	 * rect.intersect changes the caller's Rect in place when it overlaps the screen; with no
	 * overlap the rect is used as given. A null rect only zeroes rtImgRect, which isBouncing reads
	 * as no bounce, and leaves mShadowRect unchanged.
	 */
	public void setRect(Rect rect) {
		if (null == rect) {
			rtImgRect.set(0, 0, 0, 0);
		} else {
			rect.intersect(rtScreenRect);
			rtImgRect.set(rect);
			mShadowRect.set(rtImgRect);
		}
	}

	public void reset() {
		// Captured before hideBounce(DIR_ALL) sets CurrentDirection to DIR_ALL, so the invalidate
		// below runs only when a bounce was showing on entry.
		boolean resetMask = false;
		if (CurrentDirection != DIR_ALL) {
			resetMask = true;
		}
		bBounceBack = false;

		setRect(null);
		hideBounce(DIR_ALL);

		// Cancels any pending bounce-back tick so the animation cannot move the points after they
		// are zeroed.
		mBounceBackHandler.removeMessages(1);

		startX = 0;
		startY = 0;
		curX = 0;
		curY = 0;
		mAnimCount = 0;
		dX = 0;
		dY = 0;
		
		if (CurrentDirection != DIR_ALL) {
			postInvalidate();
		}
		if (resetMask == true) {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) { 
		// Nothing is drawn outside a touch or a bounce-back; the shadow rect is recomputed before
		// the glows on each frame.
		if (bTouching || bBounceBack) {
			canvas.save();
			drawScrollMask(canvas);
			drawGlows(canvas);
			canvas.restore();
		}
		super.onDraw(canvas);
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setARGB(0x7f, 0, 0, 0);
	}

	/**
	 * Computes mShadowRect rather than painting it: each enabled side moves inward by the pull
	 * pointing away from it. Example: image (0,0,1080,1920), startX 100, curX 160 with DIR_LEFT
	 * set gives xOffset 60 and bLeftMove false, so the shadow becomes (60,0,1080,1920) and the
	 * right side stays put.
	 */
	private void drawScrollMask(Canvas canvas) {

		float xOffset = Math.abs(curX - startX);
		float yOffset = Math.abs(curY - startY);
		boolean bLeftMove = (curX - startX) <= 0;
		boolean bTopMove = (curY - startY) <= 0;

		float tMove = rtImgRect.top;
		if ((CurrentDirection & DIR_TOP) != 0 && !bTopMove) {
			tMove = rtImgRect.top + yOffset;
		}
		float bMove = rtImgRect.bottom;
		if ((CurrentDirection & DIR_BOTTOM) != 0 && bTopMove) {
			bMove = rtImgRect.bottom - yOffset;
		}
		float lMove = rtImgRect.left;
		if ((CurrentDirection & DIR_LEFT) != 0 && !bLeftMove) {
			lMove = rtImgRect.left + xOffset;
		}
		float rMove = rtImgRect.right;
		if ((CurrentDirection & DIR_RIGHT) != 0 && bLeftMove) {
			rMove = rtImgRect.right - xOffset;
		}

		// Show-all mode insets all four sides by the offsets whatever the pull direction.
		if (CurrentDirection == DIR_SHOW_ALL) {
			tMove = rtImgRect.top + yOffset;
			bMove = rtImgRect.bottom - yOffset;
			lMove = rtImgRect.left + xOffset;
			rMove = rtImgRect.right - xOffset;
		}
		mShadowRect.set(lMove, tMove, rMove, bMove);
	}
	
	public void updateArrowPositions(int x, int y, int offsety, int listType,
			boolean zoomoutEnabled, boolean zoominEnabled) {
		ArcLog.i(TAG, "updateArrowPositions: startPointX="+x+" startPointY="+y+
				" offsety="+offsety+" flag="+listType);
		
		// The bar sits OFFSET_X+ARROW_WIDTH = 180 left of x, or 180 right of it when that would be
		// negative: x 500 gives 320, x 150 gives 330.
		mBarX = (((x - OFFSET_X - ARROW_WIDTH) < 0) ? (x + OFFSET_X + ARROW_WIDTH) : (x
				- OFFSET_X - ARROW_WIDTH));
		
		// Bar y is clamped so the 90 px above it for the up arrow and the 110 px below it for bar
		// and down arrow stay on screen.
		if((y - ARROW_HEIGHT - OFFSET_Y) < 0) {
			mBarY = ARROW_HEIGHT + OFFSET_Y;
		} else if ((y + ARROW_HEIGHT + OFFSET_Y + BAR_HEIGHT) > screenHeight) {
			mBarY = screenHeight - ARROW_HEIGHT - OFFSET_Y - BAR_HEIGHT;
		} else {
			mBarY = y;
		}
		
		mArrowUpX = mBarX+0;
		mArrowDownX = mBarX+0;	
		
		// Rest positions are mBarY-90 for the up arrow and mBarY+30 for the down arrow. An arrow
		// already away from rest takes offsety first, and listType picks which arrow starts moving
		// only when both are at rest. The clamps then keep the up arrow within [0, rest] and the
		// down arrow within [rest, screenHeight-80].
		if(listType == MOVE_UP || listType == MOVE_DOWN) {
			if(mArrowUpY < mBarY-ARROW_HEIGHT-OFFSET_Y) {
				mArrowUpY += offsety;
			} else if(mArrowDownY > mBarY+OFFSET_Y+BAR_HEIGHT) {
				mArrowDownY += offsety;
			} else if(listType==MOVE_UP && 
					mArrowUpY==mBarY-ARROW_HEIGHT-OFFSET_Y &&
					mArrowDownY==mBarY+OFFSET_Y+BAR_HEIGHT) {
				//spring animation
				mArrowUpY += offsety;
			} else if(listType==MOVE_DOWN && 
					mArrowUpY==mBarY-ARROW_HEIGHT-OFFSET_Y &&
					mArrowDownY==mBarY+OFFSET_Y+BAR_HEIGHT) {
				mArrowDownY += offsety;
			}
			
			if(mArrowUpY > mBarY-ARROW_HEIGHT-OFFSET_Y) {
				mArrowUpY = mBarY-ARROW_HEIGHT-OFFSET_Y;
			} else if(mArrowUpY < 0) {
				mArrowUpY = 0;
			}
			
			if(mArrowDownY < mBarY+OFFSET_Y+BAR_HEIGHT) {
				mArrowDownY = mBarY+OFFSET_Y+BAR_HEIGHT;
			} else if(mArrowDownY > screenHeight-ARROW_HEIGHT) {
				mArrowDownY = screenHeight-ARROW_HEIGHT;
			}
		} else if(listType == RESET) {
			mArrowUpY = mBarY-ARROW_HEIGHT-OFFSET_Y;
			mArrowDownY = mBarY+OFFSET_Y+BAR_HEIGHT;
		}
		
		mUp = zoominEnabled;
		mDown = zoomoutEnabled;
		this.postInvalidate();
	}

	/**
	 * Uses the positions from the last updateArrowPositions call; both drawables get 80x80 bounds.
	 */
	public void drawArrows(Canvas c, Drawable up, Drawable down) {
		up.setBounds(mArrowUpX, mArrowUpY, 
				mArrowUpX+ARROW_WIDTH, mArrowUpY+ARROW_HEIGHT);
		down.setBounds(mArrowDownX, mArrowDownY, 
				mArrowDownX+ARROW_WIDTH, mArrowDownY+ARROW_HEIGHT);
		up.draw(c);
		down.draw(c);
	}
	
	
	public void drawGlows(Canvas canvas) {

		float xOffset = Math.abs(curX - startX);
		float yOffset = Math.abs(curY - startY);
		boolean bLeftMove = (curX - startX) <= 0;
		boolean bTopMove = (curY - startY) <= 0;

		// Glow alpha scales with the pull and saturates at one sixth of the screen: screenHeight
		// 1920 and yOffset 100 give 255*100*6/1920 = 79, and any offset of 320 or more gives 255.
		int alpha = (int) (0xff * yOffset * 6 / screenHeight);
		alpha = alpha > 0xff ? 0xff : alpha;

		int alphaH = (int) (0xff * xOffset * 6 / screenWidth);
		alphaH = alphaH > 0xff ? 0xff : alphaH;

		// In show-all mode every side glows; otherwise a side glows only if its bit is set and the
		// pull points away from it, the same test drawScrollMask uses. Edge strips are 10 px at
		// full alpha, glows 185 px.
		if (CurrentDirection == DIR_SHOW_ALL) {
			drawGlowOneSide(canvas, mBitmapGlowTop, alpha, rtImgRect.left,
					rtImgRect.top, rtImgRect.right, rtImgRect.top + GLOW_WIDTH);
			drawGlowOneSide(canvas, mBitmapEdgeTop, 255, rtImgRect.left,
					rtImgRect.top, rtImgRect.right, rtImgRect.top + EDGE_WIDTH);
			drawGlowOneSide(canvas, mBitmapGlowBottom, alpha, rtImgRect.left,
					rtImgRect.bottom - GLOW_WIDTH, rtImgRect.right,
					rtImgRect.bottom);
			drawGlowOneSide(canvas, mBitmapEdgeBottom, 255, rtImgRect.left,
					rtImgRect.bottom - EDGE_WIDTH, rtImgRect.right,
					rtImgRect.bottom);
			drawGlowOneSide(canvas, mBitmapGlowLeft, alphaH, rtImgRect.left,
					rtImgRect.top, rtImgRect.left + GLOW_WIDTH,
					rtImgRect.bottom);
			drawGlowOneSide(canvas, mBitmapEdgeLeft, 255, rtImgRect.left,
					rtImgRect.top, rtImgRect.left + EDGE_WIDTH,
					rtImgRect.bottom);
			drawGlowOneSide(canvas, mBitmapGlowRight, alphaH, rtImgRect.right
					- GLOW_WIDTH, rtImgRect.top, rtImgRect.right,
					rtImgRect.bottom);
			drawGlowOneSide(canvas, mBitmapEdgeRight, 255, rtImgRect.right
					- EDGE_WIDTH, rtImgRect.top, rtImgRect.right,
					rtImgRect.bottom);
		} else {

			if ((CurrentDirection & DIR_TOP) != 0 && !bTopMove) {
				drawGlowOneSide(canvas, mBitmapGlowTop, alpha, rtImgRect.left,
						rtImgRect.top, rtImgRect.right, rtImgRect.top
								+ GLOW_WIDTH);
				drawGlowOneSide(canvas, mBitmapEdgeTop, 255, rtImgRect.left,
						rtImgRect.top, rtImgRect.right, rtImgRect.top
								+ EDGE_WIDTH);
			}
			if ((CurrentDirection & DIR_BOTTOM) != 0 && bTopMove) {
				drawGlowOneSide(canvas, mBitmapGlowBottom, alpha,
						rtImgRect.left, rtImgRect.bottom - GLOW_WIDTH,
						rtImgRect.right, rtImgRect.bottom);
				drawGlowOneSide(canvas, mBitmapEdgeBottom, 255, rtImgRect.left,
						rtImgRect.bottom - EDGE_WIDTH, rtImgRect.right,
						rtImgRect.bottom);
			}
			if ((CurrentDirection & DIR_LEFT) != 0 && !bLeftMove) {
				drawGlowOneSide(canvas, mBitmapGlowLeft, alphaH,
						rtImgRect.left, rtImgRect.top, rtImgRect.left
								+ GLOW_WIDTH, rtImgRect.bottom);
				drawGlowOneSide(canvas, mBitmapEdgeLeft, 255, rtImgRect.left,
						rtImgRect.top, rtImgRect.left + EDGE_WIDTH,
						rtImgRect.bottom);
			}
			if ((CurrentDirection & DIR_RIGHT) != 0 && bLeftMove) {
				drawGlowOneSide(canvas, mBitmapGlowRight, alphaH,
						rtImgRect.right - GLOW_WIDTH, rtImgRect.top,
						rtImgRect.right, rtImgRect.bottom);
				drawGlowOneSide(canvas, mBitmapEdgeRight, 255,
						rtImgRect.right - EDGE_WIDTH, rtImgRect.top,
						rtImgRect.right, rtImgRect.bottom);
			}
		}

	}

	/**
	 * setAlpha changes the drawable itself, so that alpha stays on it until a later call sets
	 * another.
	 */
	public void drawGlowOneSide(Canvas canvas, Drawable image, int alpha,
			int left, int top, int right, int bottom) {
		image.setAlpha(alpha);
		image.setBounds(left, top, right, bottom);
		image.draw(canvas);
	}

	/**
	 * True only when an image rect is set (not all zero) and the shadow rect, truncated to int,
	 * differs from it on some side.
	 */
	public boolean isBouncing() {
		if (rtImgRect.left == 0 && rtImgRect.right == 0 && rtImgRect.top == 0
				&& rtImgRect.bottom == 0) {
			return false;
		}

		if (rtImgRect.left == (int) mShadowRect.left
				&& rtImgRect.right == (int) mShadowRect.right
				&& rtImgRect.top == (int) mShadowRect.top
				&& rtImgRect.bottom == (int) mShadowRect.bottom) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * mAnimCount rises above 0 after the first animation tick, and reset sets it back to 0.
	 */
	public boolean isBouncingBack() {
		return mAnimCount>0;
	}

	/**
	 * Fakes a pull of 260 units from the current point, pointing away from the given side, so
	 * drawScrollMask and drawGlows show that side. Any other value, DIR_ALL included, returns
	 * without changing the points or the mask.
	 */
	public void showBounce(int direction) {
		switch (direction) {
		case DIR_LEFT:
			startX = curX;
			curX = startX + 260;
			break;
		case DIR_RIGHT:
			startX = curX;
			curX = startX - 260;
			break;
		case DIR_TOP:
			startY = curY;
			curY = startY + 260;
			break;
		case DIR_BOTTOM:
			startY = curY;
			curY = startY - 260;
			break;
		case DIR_SHOW_ALL:
			startX = curX;
			startY = curY;
			curX = startX + 260;
			curY = startY + 260;
			break;
		default:
			return;
		}

		CurrentDirection |= direction;
		invalidate();
	}

	/**
	 * XOR toggles the bit, so pass only a direction that is currently shown; a direction that is
	 * not shown would be turned on.
	 */
	public void hideBounce(int direction) {
		if (direction == DIR_ALL) {
			CurrentDirection = DIR_ALL;
		} else {
			CurrentDirection ^= direction;
		}
	}

	public void startAllBounce(Rect rect) {
		// Runs only from the no-bounce state, so OR-ing in DIR_SHOW_ALL leaves CurrentDirection
		// exactly DIR_SHOW_ALL, which the equality checks elsewhere require.
		if (CurrentDirection == DIR_ALL) {
			setRect(rect);
			showBounce(DIR_SHOW_ALL);
		}
	}

	public void startBounce(Rect rect, int dir) {
		setRect(rect);
		showBounce(dir);
	}

	public void endAllBounce(Rect rect, boolean bForce) {
		if (CurrentDirection != DIR_ALL) {
			// An unforced end in show-all mode animates back if the shadow is displaced and resets
			// otherwise; a forced end or a single-side mode clears all bits at once, with no
			// animation.
			if (!bForce && CurrentDirection == DIR_SHOW_ALL) {
				if (isBouncing()) {
					startMyAnimation();
				} else {
					reset();
				}
			} else {
				setRect(rect);
				hideBounce(DIR_ALL);
				invalidate();
			}
		}
	}

	public void endSingleBounce(Rect rect, int direction) {
		if (CurrentDirection != DIR_ALL) {
			// Show-all mode is left alone here; endAllBounce closes it.
			if (CurrentDirection != DIR_SHOW_ALL) {
				setRect(rect);
				hideBounce(direction);
				invalidate();
			}
		}
	}

	public void setBounceStyle(int style) {
		switch (style) {
		case BOUNCE_STYLE_ACC:
			mInterpolator = new AccelerateInterpolator();
			break;

		case BOUNCE_STYLE_BOUNCE:
			mInterpolator = new BounceInterpolator();
			break;

		case BOUNCE_STYLE_LINEAR:
			mInterpolator = new LinearInterpolator();
			break;

		case BOUNCE_STYLE_DEC:
			mInterpolator = new DecelerateInterpolator();
			break;

		case BOUNCE_STYLE_ACCDEC:
			mInterpolator = new AccelerateDecelerateInterpolator();
			break;

		// Unknown styles fall back to accelerate.
		default:
			mInterpolator = new AccelerateInterpolator();
			break;
		}
	}

	public void actionDown(int x, int y) {
		bTouching = true;
		reset();
		if (mBounceBackHandler != null) {
			mBounceBackHandler.removeMessages(1);
		}

		// Touch coordinates are divided by 3 with integer division (x 301 gives 100); start equals
		// current, so the offsets begin at zero.
		curX = x/3;
		curY = y/3;
		startX = curX;
		startY = curY;

	}
	public void actionMove(int x, int y) {
		// The coordinates are not used; a move only cancels a show-all bounce.
		if(CurrentDirection == DIR_SHOW_ALL) {
			reset();
		}
	}

	public void actionUp() {
		bTouching = false;
		// Only single-side modes end here; show-all waits for endAllBounce.
		if (CurrentDirection != DIR_ALL) {
			if (CurrentDirection != DIR_SHOW_ALL) {
				if (isBouncing()) {
					startMyAnimation();
				} else {
					reset();
				}
			}
		}
	}

	private void startMyAnimation() {
		bBounceBack = true;

		// The full displacement is captured once, and each tick rebuilds the current point from
		// it.
		dX = curX - startX;
		dY = curY - startY;
		mAnimCount = 0;
		if (CurrentDirection != DIR_ALL) {
			postInvalidate();
		}
		mBounceBackHandler.sendEmptyMessage(1);
	}

	public boolean getIsTouching() {
		return bTouching;
	}

	Handler.Callback mCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				// progress runs 0, 0.1 .. 1.0 over 11 ticks sent 5 ms apart, and curX = startX +
				// dX*(1-value) shrinks the pull to nothing. With the default accelerate-decelerate
				// style, tick 5 gives value 0.5, so half the pull remains. After the tick at
				// progress 1.0 the point equals the start, and reset clears everything.
				float progress = mAnimCount * 1.0f / ANIM_SPEED;
				float value = mInterpolator.getInterpolation(progress);

				curX = startX + dX * (1.0f - value);
				curY = startY + dY * (1.0f - value);
				if (CurrentDirection != DIR_ALL) {
					postInvalidate();
				}

				if (mAnimCount < ANIM_SPEED) {
					mAnimCount++;
					mBounceBackHandler.sendEmptyMessageDelayed(1, 5);
				} else {
					reset();
				}
			}
			return false;
		}
	};

	/**
	 * Field initializers run in text order, so mCallback is already set when this Handler takes
	 * it; the Handler is bound to the looper of the thread that constructs the view.
	 */
	private Handler mBounceBackHandler = new Handler(mCallback);

}
