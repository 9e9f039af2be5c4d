/*
 * Draws overscroll-style glow and edge strips along chosen sides of a target rectangle while a
 * drag is in progress or springing back, and separately positions a pair of arrows around a bar
 * next to a touch point. The CurrentDirection bitmask picks the sides, and the gap between the
 * start and current positions sets how far each side's mask insets and how opaque its glow is. On
 * release, a Handler steps the current position back to the start through an interpolator and then
 * calls reset(). Call init() and setBounceViewSize() before drawing, because drawing needs the
 * loaded drawables and interpolator and setRect() clips to the screen size.
 */
package com.arcsoft.magicshotstudio.ui.drama;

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

    /**
     * Flags for updateArrowPositions: MOVE_UP and MOVE_DOWN shift an arrow by the offset, and
     * RESET snaps both arrows back to their rest slots beside the bar.
     */
    public final static int RESET = 2;
    public final static int MOVE_UP = 1;
    public final static int MOVE_DOWN = -1;
    public final static int NO_MOVE = 0;

    /**
     * Side bits are ORed into CurrentDirection, and 0 means nothing is shown. DIR_SHOW_ALL is
     * tested by equality as a separate mode that insets all four sides at once.
     */
    public final static int DIR_ALL = 0;
    public final static int DIR_LEFT = 1;
    public final static int DIR_TOP = 2;
    public final static int DIR_RIGHT = 4;
    public final static int DIR_BOTTOM = 8;
    public final static int DIR_SHOW_ALL = 16;

    /**
     * Accepted by setBounceStyle; any other value falls back to the accelerate curve.
     */
    public final static int BOUNCE_STYLE_ACC = 10;
    public final static int BOUNCE_STYLE_BOUNCE = 11;
    public final static int BOUNCE_STYLE_LINEAR = 12;
    public final static int BOUNCE_STYLE_DEC = 13;
    public final static int BOUNCE_STYLE_ACCDEC = 14;

    private final static int ANIM_SPEED = 10;// here is the loop count of bounce back.
    /**
     * Pixel sizes: the glow band reaches 185 px inward from a side, the solid edge line is 10 px,
     * and the arrows and bar are laid out by updateArrowPositions.
     */
    private static final int GLOW_WIDTH = 185;
    private static final int EDGE_WIDTH = 10;
    public final static int ARROW_WIDTH = 80;
    public final static int ARROW_HEIGHT = 80;
    private static final int BAR_WIDTH = 80;
    private static final int BAR_HEIGHT = 20;
    private static final int OFFSET_X = 100;
    private static final int OFFSET_Y = 10;

    /**
     * init() clears it to DIR_ALL.
     */
    public int CurrentDirection = DIR_LEFT | DIR_RIGHT;

    /**
     * The drag anchor (start) and current point (cur); their difference drives the mask inset and
     * glow alpha, and the bounce-back moves cur back to start.
     */
    public float startX = 0f;
    public float startY = 0f;
    public float curX = 0f;
    public float curY = 0f;

    /**
     * Set by actionDown and cleared by actionUp; onDraw paints only while this or bBounceBack is
     * true.
     */
    public boolean bTouching = false;

    private Context mContext = null;

    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * True from startMyAnimation until reset(), so the glows keep drawing after the finger lifts.
     */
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
     * -1 until updateArrowPositions first runs.
     */
    private int mBarX = -1;
    private int mBarY = -1;

    private int mArrowUpX = -1;
    public int mArrowUpY = -1;

    private int mArrowDownX = -1;
    public int mArrowDownY = -1;

    public boolean mUp = false;
    public boolean mDown = false;

    /**
     * Step counter of the bounce-back, running from 0 to ANIM_SPEED; reset() zeroes it.
     */
    private int mAnimCount = 0;
    private Paint mPaint = null;
    /**
     * Offset of cur from start, captured when the bounce-back begins.
     */
    private float dX;
    private float dY;
    /**
     * Target rectangle clipped to the screen; all zeros means no target, which isBouncing reads as
     * not bouncing.
     */
    private Rect rtImgRect = new Rect();
    private Rect rtScreenRect = new Rect();
    /**
     * The target rectangle inset by the drag on the active sides; isBouncing compares it with
     * rtImgRect.
     */
    private RectF mShadowRect = new RectF();

    /**
     * Each message 1 runs one step: progress = count / 10, and cur = start + d * (1 - value). With
     * the default accelerate-decelerate curve, step 5 gives value 0.5, so cur sits halfway back;
     * step 10 gives value 1, so cur equals start and reset() ends the run.
     */
    Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {

                float progress = ((float) mAnimCount) * 1.0f / (float) ANIM_SPEED;
                float value = mInterpolator.getInterpolation(progress);
                curX = startX + dX * (1.0f - value);
                curY = startY + dY * (1.0f - value);

                if (CurrentDirection != DIR_ALL) {
                    postInvalidate();
                }

                if (mAnimCount < ANIM_SPEED) {
                    mAnimCount++;
                    // Steps repeat every 5 ms, so a full run is 11 steps.
                    mBounceBackHandler.sendEmptyMessageDelayed(1, 5);

                } else {

                    reset();
                }

            }
            // Returning false lets the Handler also run its own handleMessage.
            return false;
        }
    };

    /**
     * Built with the no-Looper constructor, so it binds to the Looper of the thread that creates
     * the view, and the steps run there.
     */
    private Handler mBounceBackHandler = new Handler(mCallback);

    public BounceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public BounceView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Must run before the first draw or bounce-back: the glow drawables and the interpolator are
     * null until it does.
     */
    public void init() {
        Resources res = mContext.getResources();

        mBitmapGlowLeft = res.getDrawable(R.drawable.overscroll_glow_left);
        mBitmapGlowTop = res.getDrawable(R.drawable.overscroll_glow_top);
        mBitmapGlowRight = res.getDrawable(R.drawable.overscroll_glow_right);
        mBitmapGlowBottom = res.getDrawable(R.drawable.overscroll_glow_bottom);

        mBitmapEdgeLeft = res.getDrawable(R.drawable.overscroll_edge_left);
        mBitmapEdgeTop = res.getDrawable(R.drawable.overscroll_edge_top);
        mBitmapEdgeRight = res.getDrawable(R.drawable.overscroll_edge_right);
        mBitmapEdgeBottom = res.getDrawable(R.drawable.overscroll_edge_bottom);

        setBounceStyle(BOUNCE_STYLE_ACCDEC);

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
     * Sets the clip rectangle used by setRect, the divisor for glow alpha, and the lower limit for
     * the arrows.
     */
    public void setBounceViewSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        rtScreenRect.set(0, 0, screenWidth, screenHeight);
    }

    /**
     * A null rect zeroes only rtImgRect and leaves mShadowRect as it was.
     */
    public void setRect(Rect rect) {
        if (null == rect) {
            rtImgRect.set(0, 0, 0, 0);
        } else {
            // Clips the caller's Rect in place. Rect.intersect leaves it unchanged when there is
            // no overlap, so the unclipped rect is stored in that case.
            rect.intersect(rtScreenRect);
            rtImgRect.set(rect);
            mShadowRect.set(rtImgRect);
        }

    }

    /**
     * Stops any pending step, clears the target, directions and positions, and redraws.
     */
    public void reset() {
        // Captured before hideBounce(DIR_ALL) zeroes CurrentDirection, so the redraw below still
        // happens when a side was shown.
        boolean invalidate = (CurrentDirection != DIR_ALL);
        bBounceBack = false;
        setRect(null);
        hideBounce(DIR_ALL);
        mBounceBackHandler.removeMessages(1);

        startX = 0f;
        startY = 0f;
        curX = 0f;
        curY = 0f;

        mAnimCount = 0;
        dX = dY = 0f;

        if (CurrentDirection != DIR_ALL) {
            postInvalidate();
        }
        if (invalidate) {
            invalidate();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Mask and glows appear only during a drag or a bounce-back; save/restore keeps any canvas
        // state changes out of super.onDraw.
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
        mPaint.setARGB(127, 0, 0, 0);
    }

    /**
     * Computes mShadowRect. A side is inset by the drag distance only when its bit is set and the
     * drag points away from it. Example: with top 0, startY 100, curY 160 and DIR_TOP set, dy is
     * 60, so the mask top becomes 60.
     */
    private void drawScrollMask(Canvas canvas) {
        float dx = Math.abs(curX - startX);
        float dy = Math.abs(curY - startY);
        // directionRight is true when cur is at or left of start, and directionDown is true when
        // cur is at or above start.
        boolean directionRight = (curX - startX) > 0 ? false : true;
        boolean directionDown = (curY - startY) > 0 ? false : true;
        float l;
        float t;
        float r;
        float b;

        t = (((CurrentDirection & DIR_TOP) != 0 && !directionDown))
                ? (float) rtImgRect.top + dy : (float) rtImgRect.top;
        b = (((CurrentDirection & DIR_BOTTOM) != 0 && directionDown))
                ? (float) rtImgRect.bottom - dy : (float) rtImgRect.bottom;
        l = (((CurrentDirection & DIR_LEFT) != 0 && !directionRight))
                ? (float) rtImgRect.left + dx : (float) rtImgRect.left;
        r = (((CurrentDirection & DIR_RIGHT) != 0 && directionRight))
                ? (float) rtImgRect.right - dx : (float) rtImgRect.right;

        // In show-all mode, every side is inset by the drag whatever its direction.
        if (CurrentDirection == DIR_SHOW_ALL) {
            t = (float) rtImgRect.top + dy;
            b = (float) rtImgRect.bottom - dy;
            l = (float) rtImgRect.left + dx;
            r = (float) rtImgRect.right - dx;

        }

        mShadowRect.set(l, t, r, b);
    }

    /**
     * Places the bar 180 px (OFFSET_X + ARROW_WIDTH) left of the point, or 180 px right if that
     * would go past x = 0. For example, startPointX = 100 gives mBarX = 280. The bar's y is kept
     * between 90 and screenHeight - 110 so an arrow fits above and below it.
     */
    public void updateArrowPositions(final int startPointX,
            final int startPointY, final int offsety, final int flag,
            boolean zoomoutEnabled, boolean zoominEnabled) {

        ArcLog.i(TAG, "updateArrowPositions: startPointX=" + startPointX + " startPointY=" + startPointY + " offsety=" + offsety + " flag=" + flag);

        mBarX = (startPointX - OFFSET_X - ARROW_WIDTH) < 0 ? (startPointX
                + OFFSET_X + ARROW_WIDTH) : (startPointX - OFFSET_X
                - ARROW_WIDTH);

        if ((startPointY - ARROW_HEIGHT - OFFSET_Y) < 0) {
            mBarY = ARROW_HEIGHT + OFFSET_Y;
        } else if (((startPointY + ARROW_HEIGHT + OFFSET_Y + BAR_HEIGHT) > screenHeight)) {
            mBarY = screenHeight - ARROW_HEIGHT - OFFSET_Y - BAR_HEIGHT;
        } else {
            mBarY = startPointY;
        }

        mArrowUpX = mBarX + 0;
        mArrowDownX = mBarX + 0;

        // When an arrow is away from its rest slot, that arrow moves first: the up arrow, then the
        // down arrow. When both are at rest, MOVE_UP moves the up arrow and MOVE_DOWN moves the
        // down arrow.
        if (flag == MOVE_UP || flag == MOVE_DOWN) {
            if (mArrowUpY < mBarY - ARROW_HEIGHT - OFFSET_Y) {
                mArrowUpY += offsety;
            } else if (mArrowDownY > mBarY + OFFSET_Y + BAR_HEIGHT) {
                mArrowDownY += offsety;
            } else if (flag == MOVE_UP
                    && mArrowUpY == mBarY - ARROW_HEIGHT - OFFSET_Y
                    && mArrowDownY == mBarY + OFFSET_Y + BAR_HEIGHT) {
                mArrowUpY += offsety;
            } else if (flag == MOVE_DOWN
                    && mArrowUpY == mBarY - ARROW_HEIGHT - OFFSET_Y
                    && mArrowDownY == mBarY + OFFSET_Y + BAR_HEIGHT) {
                mArrowDownY += offsety;
            }

            // Keeps the up arrow between y = 0 and its rest slot 90 px above the bar, and the down
            // arrow between its rest slot 30 px below the bar top and screenHeight - 80.
            if (mArrowUpY > mBarY - ARROW_HEIGHT - OFFSET_Y) {
                mArrowUpY = mBarY - ARROW_HEIGHT - OFFSET_Y;
            } else if (mArrowUpY < 0) {
                mArrowUpY = 0;
            }

            if (mArrowDownY < mBarY + OFFSET_Y + BAR_HEIGHT) {
                mArrowDownY = mBarY + OFFSET_Y + BAR_HEIGHT;
            } else if (mArrowDownY > screenHeight - ARROW_HEIGHT) {
                mArrowDownY = screenHeight - ARROW_HEIGHT;
            }

        } else if (flag == RESET) {
            // Rest slots leave a 10 px gap on each side of the 20 px bar; any flag other than the
            // three constants leaves the arrow y values as they are.
            mArrowUpY = mBarY - ARROW_HEIGHT - OFFSET_Y;
            mArrowDownY = mBarY + OFFSET_Y + BAR_HEIGHT;
        }

        // mUp takes the zoom-in flag and mDown the zoom-out flag.
        mUp = zoominEnabled;
        mDown = zoomoutEnabled;
        postInvalidate();
    }

    /**
     * Draws both 80x80 arrows at the stored positions, whatever mUp and mDown hold.
     */
    public void drawArrows(Canvas canvas, Drawable arrowup, Drawable arrowdown) {
        arrowup.setBounds(mArrowUpX, mArrowUpY, mArrowUpX + ARROW_WIDTH,
                mArrowUpY + ARROW_HEIGHT);
        arrowdown.setBounds(mArrowDownX, mArrowDownY, mArrowDownX
                + ARROW_WIDTH, mArrowDownY + ARROW_HEIGHT);
        arrowup.draw(canvas);
        arrowdown.draw(canvas);
    }

    /**
     * Draws the glow band and edge line for each active side, with the same side choice as
     * drawScrollMask; the edge lines are always fully opaque.
     */
    public void drawGlows(Canvas canvas) {
        float dx = Math.abs(curX - startX);
        float dy = Math.abs(curY - startY);

        boolean directionRight = (curX - startX) > 0 ? false : true;
        boolean directionDown = (curY - startY) > 0 ? false : true;
        // Alpha reaches 255 once the drag covers a sixth of the screen. With screenHeight 1200, dy
        // 100 gives 127, and dy 200 or more gives 255.
        int alphaUpDown = (int) (255 * dy * 6 / screenHeight) > 255 ? 255
                : (int) (255 * dy * 6 / screenHeight);
        int alphaLeftRight = (int) (255 * dx * 6 / screenWidth) > 255 ? 255
                : (int) (255 * dx * 6 / screenWidth);

        if (CurrentDirection == DIR_SHOW_ALL) {
            drawGlowOneSide(canvas, mBitmapGlowTop, alphaUpDown, rtImgRect.left,
                    rtImgRect.top, rtImgRect.right, rtImgRect.top + GLOW_WIDTH);
            drawGlowOneSide(canvas, mBitmapEdgeTop, 255, rtImgRect.left,
                    rtImgRect.top, rtImgRect.right, rtImgRect.top + EDGE_WIDTH);
            drawGlowOneSide(canvas, mBitmapGlowBottom, alphaUpDown,
                    rtImgRect.left, rtImgRect.bottom - GLOW_WIDTH,
                    rtImgRect.right, rtImgRect.bottom);
            drawGlowOneSide(canvas, mBitmapEdgeBottom, 255, rtImgRect.left,
                    rtImgRect.bottom - EDGE_WIDTH, rtImgRect.right,
                    rtImgRect.bottom);
            drawGlowOneSide(canvas, mBitmapGlowLeft, alphaLeftRight,
                    rtImgRect.left, rtImgRect.top, rtImgRect.left + GLOW_WIDTH,
                    rtImgRect.bottom);
            drawGlowOneSide(canvas, mBitmapEdgeLeft, 255, rtImgRect.left,
                    rtImgRect.top, rtImgRect.left + EDGE_WIDTH,
                    rtImgRect.bottom);
            drawGlowOneSide(canvas, mBitmapGlowRight, alphaLeftRight,
                    rtImgRect.right - GLOW_WIDTH, rtImgRect.top,
                    rtImgRect.right, rtImgRect.bottom);
            drawGlowOneSide(canvas, mBitmapEdgeRight, 255, rtImgRect.right
                    - EDGE_WIDTH, rtImgRect.top, rtImgRect.right,
                    rtImgRect.bottom);
        } else {
            if (((CurrentDirection & DIR_TOP) != 0) && !directionDown) {
                drawGlowOneSide(canvas, mBitmapGlowTop, alphaUpDown,
                        rtImgRect.left, rtImgRect.top, rtImgRect.right,
                        rtImgRect.top + GLOW_WIDTH);
                drawGlowOneSide(canvas, mBitmapEdgeTop, 255, rtImgRect.left,
                        rtImgRect.top, rtImgRect.right, rtImgRect.top
                        + EDGE_WIDTH);
            }
            if (((CurrentDirection & DIR_BOTTOM) != 0) && directionDown) {
                drawGlowOneSide(canvas, mBitmapGlowBottom, alphaUpDown,
                        rtImgRect.left, rtImgRect.bottom - GLOW_WIDTH,
                        rtImgRect.right, rtImgRect.bottom);
                drawGlowOneSide(canvas, mBitmapEdgeBottom, 255, rtImgRect.left,
                        rtImgRect.bottom - EDGE_WIDTH, rtImgRect.right,
                        rtImgRect.bottom);
            }
            if (((CurrentDirection & DIR_LEFT) != 0) && !directionRight) {
                drawGlowOneSide(canvas, mBitmapGlowLeft, alphaLeftRight,
                        rtImgRect.left, rtImgRect.top, rtImgRect.left
                        + GLOW_WIDTH, rtImgRect.bottom);
                drawGlowOneSide(canvas, mBitmapEdgeLeft, 255, rtImgRect.left,
                        rtImgRect.top, rtImgRect.left + EDGE_WIDTH,
                        rtImgRect.bottom);
            }
            if (((CurrentDirection & DIR_RIGHT) != 0) && directionRight) {
                drawGlowOneSide(canvas, mBitmapGlowRight, alphaLeftRight,
                        rtImgRect.right - GLOW_WIDTH, rtImgRect.top,
                        rtImgRect.right, rtImgRect.bottom);
                drawGlowOneSide(canvas, mBitmapEdgeRight, 255, rtImgRect.right
                        - EDGE_WIDTH, rtImgRect.top, rtImgRect.right,
                        rtImgRect.bottom);
            }

        }

    }

    /**
     * setAlpha changes the drawable itself, so the alpha stays on it until the next call.
     */
    public void drawGlowOneSide(Canvas canvas, Drawable drawable, int alpha,
            int l, int t, int r, int b) {
        drawable.setAlpha(alpha);
        drawable.setBounds(l, t, r, b);
        drawable.draw(canvas);
    }

    /**
     * True only when there is a target and the mask, truncated to ints, differs from it, meaning
     * at least one side is inset.
     */
    public boolean isBouncing() {
        if (rtImgRect.left == 0 && rtImgRect.right == 0 && rtImgRect.top == 0
                && rtImgRect.bottom == 0) {
            return false;
        } else if (rtImgRect.left == (int) mShadowRect.left
                && rtImgRect.right == (int) mShadowRect.right
                && rtImgRect.top == (int) mShadowRect.top
                && rtImgRect.bottom == (int) mShadowRect.bottom) {
            return false;
        }
        return true;
    }

    /**
     * Stays false during the first step, because the counter is only incremented after that step.
     */
    public boolean isBouncingBack() {
        return mAnimCount > 0;
    }

    /**
     * Simulates a 260-unit drag from the current point toward the given side; for example,
     * DIR_LEFT moves curX 260 to the right of startX, so the left side shows. Only the single-side
     * values and DIR_SHOW_ALL are handled; any other value returns with nothing changed.
     */
    public void showBounce(int direction) {
        switch (direction) {
        case DIR_LEFT:
            startX = curX;
            curX = startX + 260f;
            break;

        case DIR_TOP:
            startY = curY;
            curY = startY + 260f;
            break;
        case DIR_RIGHT:
            startX = curX;
            curX = startX - 260f;
            break;
        case DIR_BOTTOM:
            startY = curY;
            curY = startY - 260f;
            break;
        case DIR_SHOW_ALL:
            startX = curX;
            startY = curY;
            curX = startX + 260f;
            curY = startY + 260f;
            break;
        default:
            return;
        }

        // ORing DIR_SHOW_ALL into existing side bits yields a value that no longer equals
        // DIR_SHOW_ALL, so the per-side drawing path is used.
        CurrentDirection |= direction;
        invalidate();
    }

    public void hideBounce(int direction) {

        if (direction == DIR_ALL) {
            CurrentDirection = DIR_ALL;
        } else {
            // XOR toggles the bits, so a bit that was not set becomes set.
            CurrentDirection ^= direction;
        }

    }

    /**
     * Starts show-all mode only when no side is active.
     */
    public void startAllBounce(Rect rect) {
        if (CurrentDirection == DIR_ALL) {
            setRect(rect);
            showBounce(DIR_SHOW_ALL);
        }

    }

    public void startBounce(Rect rect, int direction) {
        setRect(rect);
        showBounce(direction);
    }

    /**
     * Outside show-all mode, or when bInvalidate is true, clears the directions at once. Otherwise
     * the show-all mask springs back, or the state resets if nothing was inset.
     */
    public void endAllBounce(Rect rect, boolean bInvalidate) {
        if (CurrentDirection != DIR_ALL) {
            if (bInvalidate || CurrentDirection != DIR_SHOW_ALL) {
                setRect(rect);
                hideBounce(DIR_ALL);
                invalidate();
            } else {
                if (isBouncing()) {
                    startMyAnimation();
                } else {
                    reset();
                }
            }
        }

    }

    /**
     * Applies only in per-side mode; in show-all mode or when idle it does nothing.
     */
    public void endSingleBounce(Rect rect, int direction) {

        if ((CurrentDirection != DIR_ALL)
                && (CurrentDirection != DIR_SHOW_ALL)) {

            setRect(rect);
            hideBounce(direction);
            invalidate();

        }

    }

    /**
     * Each call builds a new interpolator, and the bounce-back steps use it.
     */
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
        default:
            mInterpolator = new AccelerateInterpolator();
            break;

        }

    }

    /**
     * Cancels any bounce-back and starts a new drag.
     */
    public void actionDown(int x, int y) {
        bTouching = true;
        reset();
        if (mBounceBackHandler != null) {
            mBounceBackHandler.removeMessages(1);
        }
        // Stores a third of the touch coordinates using integer division (x = 100 gives 33); start
        // and cur use these scaled units.
        curX = x/3;
        curY = y/3;
        startX = curX;
        startY = curY;
    }

    /**
     * A move cancels show-all mode outright; in the per-side modes it changes nothing.
     */
    public void actionMove(int x, int y) {
        if (CurrentDirection == DIR_SHOW_ALL) {
            reset();
        }
    }

    /**
     * In per-side mode, springs back if the mask is inset and resets otherwise; show-all mode is
     * left for endAllBounce.
     */
    public void actionUp() {
        bTouching = false;

        if (CurrentDirection != DIR_ALL && (CurrentDirection != DIR_SHOW_ALL)) {
            if (isBouncing()) {
                startMyAnimation();
            } else {
                reset();
            }
        }
    }

    /**
     * The first step is sent with no delay. At count 0 the value is 0, so cur is placed on the
     * captured offset before moving back.
     */
    private void startMyAnimation() {
        bBounceBack = true;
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

}
