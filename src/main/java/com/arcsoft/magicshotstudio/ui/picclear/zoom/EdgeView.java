/*
 * Draws four edge effects around a rectangle given by setEdgeBound, one ArcEdgeEffect per side. A
 * caller sets the bounds first, then feeds pulls through onPull and ends them with onRelease; each
 * of these asks for a redraw while the touched effect is still running. onDraw translates and
 * rotates the canvas so each effect draws along its own side, and keeps invalidating while any
 * draw call returns true. Until setEdgeBound gives a nonzero width and height, nothing is drawn.
 */
package com.arcsoft.magicshotstudio.ui.picclear.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 边界View 
 */
public class EdgeView extends View {

	/////////////////////////////////////////////////////////////
	//                  CONSTANT ATTRIBUTE
	/////////////////////////////////////////////////////////////
    /** TAG for Log **/
    private static final String TAG = "ArcSoft_EdgeView";
    
	/////////////////////////////////////////////////////////////
	//                  EDGE ATTRIBUTE
	/////////////////////////////////////////////////////////////
	/** 左侧 **/
    private ArcEdgeEffect mEdgeEffectLeft = null;
	/** 右侧 **/
    private ArcEdgeEffect mEdgeEffectRight = null;
	/** 顶部 **/
	private ArcEdgeEffect mEdgeEffectTop = null;
	/** 底部 **/
	private ArcEdgeEffect mEdgeEffectBottom = null;
	/** 边界坐标 **/
    private int mEdgeLeft = 0;
    /**
     * Bounds in this view's coordinates; all stay 0 until setEdgeBound, and onDraw draws nothing
     * while right - left or bottom - top is 0.
     */
    private int mEdgeRight = 0;
    private int mEdgeTop = 0;
    private int mEdgeBottom = 0;
	
	/////////////////////////////////////////////////////////////
	//                  PUBLIC CONSTANT
	/////////////////////////////////////////////////////////////
	/** 边界索引 **/
	public static final int TOP = 1;
	/**
	 * Side codes for onPull, one bit each: TOP 1, LEFT 2, BOTTOM 4, RIGHT 8.
	 */
	public static final int LEFT = 2;
	public static final int BOTTOM = 4;
	public static final int RIGHT = 8;
	public static final int DIR_ALL = 0;
	/**
	 * Bit flags for onRelease(int), which can be ORed together; they give the sides different bits
	 * than the onPull codes (DIR_LEFT is 1 while LEFT is 2), so one set cannot be passed where the
	 * other is read. DIR_ALL and DIR_SHOW_ALL are not read in this class.
	 */
	public static final int DIR_TOP = 2;
	public static final int DIR_LEFT = 1;
	public static final int DIR_BOTTOM = 8;
	public static final int DIR_RIGHT = 4;
	public static final int DIR_SHOW_ALL = 16;


	/////////////////////////////////////////////////////////////
	//                  CONSTRUCTOR AND INITIALIZATION
	/////////////////////////////////////////////////////////////
	public EdgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        //create edge
        mEdgeEffectLeft = new ArcEdgeEffect(context);
        mEdgeEffectRight = new ArcEdgeEffect(context);
        mEdgeEffectTop = new ArcEdgeEffect(context);
        mEdgeEffectBottom = new ArcEdgeEffect(context);
	}

	
	/////////////////////////////////////////////////////////////
	//                  OVERRIDE METHOD
	/////////////////////////////////////////////////////////////
	@Override
	protected void onLayout(boolean changeSize, int left, int top, int right, int bottom) {
		//do nothing
	}
	
	/**
	 * 设置边界区域
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setEdgeBound(int left, int top, int right, int bottom) {
		int w = right - left;
    	int h = bottom - top;
    	mEdgeLeft = left;
    	mEdgeRight = right;
    	mEdgeTop = top;
    	mEdgeBottom = bottom;
    	
		// Left and right effects are drawn rotated by 270 or 90 degrees, so their length is the
		// rectangle height; top and bottom take the width. For bounds (0, 0, 400, 300), w is 400
		// and h is 300, so left and right get setSize(300, 400) and top and bottom get
		// setSize(400, 300).
		mEdgeEffectLeft.setSize(h, w);
		mEdgeEffectRight.setSize(h, w);
		mEdgeEffectTop.setSize(w, h);
		mEdgeEffectBottom.setSize(w, h);
		
		mEdgeEffectLeft.setMinWidth(h);
		mEdgeEffectRight.setMinWidth(h);
		mEdgeEffectTop.setMinWidth(w);
		mEdgeEffectBottom.setMinWidth(w);
	}
	
	/**
	 * pull edge
	 * @param offset
	 * @param direction
	 */
	public void onPull(float offset, int direction) {
		ArcEdgeEffect tempEdgeEffect = null;
		// Only the four side codes pick an effect; any other value leaves tempEdgeEffect null and
		// the pull is ignored.
		switch (direction) {
		case TOP:
			tempEdgeEffect = mEdgeEffectTop;
			break;
		
		case LEFT:
			tempEdgeEffect = mEdgeEffectLeft;
			break;
			
		case BOTTOM:
			tempEdgeEffect = mEdgeEffectBottom;
			break;
			
		case RIGHT:
			tempEdgeEffect = mEdgeEffectRight;
			break;
		}
		
		if (null != tempEdgeEffect) {
			tempEdgeEffect.onPull(offset);
			if (!tempEdgeEffect.isFinished()) {
				//edge effect is OK, we need to invalidate
				invalidate();
			}
		}
	}
	
	/**
	 * release edge
	 */
	public void onRelease() {
		boolean needsInvalidate = false;
		// Releases all four sides and redraws once if any of them still has an animation to play
		// out.
		mEdgeEffectTop.onRelease();
    	needsInvalidate |= !mEdgeEffectTop.isFinished();
    	mEdgeEffectBottom.onRelease();
    	needsInvalidate |= !mEdgeEffectBottom.isFinished();
    	mEdgeEffectLeft.onRelease();
    	needsInvalidate |= !mEdgeEffectLeft.isFinished();
    	mEdgeEffectRight.onRelease();
    	needsInvalidate |= !mEdgeEffectRight.isFinished();
    	
    	if (needsInvalidate) {
    		invalidate();
    	}
	}
	
	/**
	 * release specific edge
	 */
    public void onRelease(int releaseSide) {

        // Each DIR_ bit is tested separately, so one call can release several sides; unlike
        // onRelease() this does not invalidate, so the caller has to trigger the redraw.
        if ((releaseSide & DIR_TOP) != 0) {
            mEdgeEffectTop.onRelease();
        }

        if ((releaseSide & DIR_LEFT) != 0) {
            mEdgeEffectLeft.onRelease();
        }

        if ((releaseSide & DIR_RIGHT) != 0) {
            mEdgeEffectRight.onRelease();
        }

        if ((releaseSide & DIR_BOTTOM) != 0) {
            mEdgeEffectBottom.onRelease();
        }
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
    	boolean needsInvalidate = false;
		
        // draw edge effect if need
    	int w = mEdgeRight - mEdgeLeft;
    	int h = mEdgeBottom - mEdgeTop;
    	
        // Skips drawing before setEdgeBound has given a real area.
        if (0 == w || 0 == h) {
            return;
        }
    	
    	if (null != mEdgeEffectLeft) {
    		needsInvalidate |= drawLeftEdge(canvas);
    	}
    	if (null != mEdgeEffectRight) {
    		needsInvalidate |= drawRightEdge(canvas);
    	}
    	if (null != mEdgeEffectTop) {
    		needsInvalidate |= drawTopEdge(canvas);
    	}
    	if (null != mEdgeEffectBottom) {
    		needsInvalidate |= drawBottomEdge(canvas);
    	}
    	
    	// A draw that returns true needs more frames, so another onDraw is scheduled until every
    	// effect reports false.
    	if (needsInvalidate) {
    		invalidate();
    	}
	}

	
	/////////////////////////////////////////////////////////////
	//                  PRIVATE METHOD
	/////////////////////////////////////////////////////////////
	/** 绘制左侧边界  **/
	private boolean drawLeftEdge(final Canvas canvas) {
		boolean bRet = false;
        if (!mEdgeEffectLeft.isFinished()) {
            // save and restoreToCount keep this side's translate and rotate from affecting the
            // other sides.
            final int restoreCount = canvas.save();
            // Moving to the bottom-left corner and rotating 270 degrees makes the effect's x axis
            // run up the left edge with its y axis pointing right, into the rectangle.
            canvas.translate(mEdgeLeft, mEdgeBottom);
            canvas.rotate(270);
            bRet = mEdgeEffectLeft.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        return bRet;
	}
	
	/** 绘制右侧边界  **/
	private boolean drawRightEdge(final Canvas canvas) {
		boolean bRet = false;
        if (!mEdgeEffectRight.isFinished()) {
            final int restoreCount = canvas.save();
            final int height = getWidth() - getPaddingLeft() - getPaddingRight();
            // From the top-right corner, a 90 degree turn makes x run down the right edge with y
            // pointing left, into the rectangle.
            canvas.translate(mEdgeRight, mEdgeTop);
            canvas.rotate(90);
            bRet = mEdgeEffectRight.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        return bRet;
	}


	/** 绘制顶部边界  **/
	private boolean drawTopEdge(final Canvas canvas) {
		boolean bRet = false;
        if (!mEdgeEffectTop.isFinished()) {
            final int restoreCount = canvas.save();
            // No rotation is needed: x runs along the top edge and y points down into the
            // rectangle.
            canvas.translate(mEdgeLeft, mEdgeTop);
            bRet = mEdgeEffectTop.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        return bRet;
	}
	
	
	/** 绘制底部边界  **/
    private boolean drawBottomEdge(final Canvas canvas) {
    	boolean bRet = false;
        if (!mEdgeEffectBottom.isFinished()) {
            final int restoreCount = canvas.save();
            // From the bottom-right corner, a 180 degree turn makes x run left along the bottom
            // edge with y pointing up, into the rectangle.
            canvas.translate(mEdgeRight, mEdgeBottom);
            canvas.rotate(180);
            bRet = mEdgeEffectBottom.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        return bRet;
    }
}
