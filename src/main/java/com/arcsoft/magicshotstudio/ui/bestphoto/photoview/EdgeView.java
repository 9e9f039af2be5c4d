/*
 * EdgeView draws four overscroll glows, one per side of a rectangle set by setEdgeBound, over its
 * own area. A caller pulls one side through onPull and lets the glows decay through either
 * onRelease overload. onDraw rotates the canvas so each glow is drawn as if along a top edge. It
 * keeps invalidating while any glow still reports that it needs another frame.
 */
package com.arcsoft.magicshotstudio.ui.bestphoto.photoview;

import com.arcsoft.magicshotstudio.ui.picclear.zoom.ArcEdgeEffect;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class EdgeView extends View
{
	private static final String TAG = "ArcSoft_EdgeView";

	/**
	 * DIR_ bits form the mask used by ArcZoomControl and by onRelease(int); DIR_ALL is 0, meaning
	 * no side.
	 */
	public static final int DIR_ALL = 0;
	public static final int DIR_LEFT = 0x0001;
	public static final int DIR_TOP = 0x0002;
	public static final int DIR_RIGHT = 0x0004;
	public static final int DIR_BOTTOM = 0x0008;
	public static final int DIR_SHOW_ALL = 0x0010;
	
	/**
	 * These codes select the side for onPull only. Their values differ from the DIR_ bits: for
	 * example, 1 here is TOP but DIR_LEFT, so a DIR_ value passed to onPull pulls a different
	 * side.
	 */
	public static final int LEFT  = 0x0002;
	public static final int TOP   = 0x0001;
	public static final int RIGHT = 0x0008;
	public static final int BOTTOM= 0x0004;

	private ArcEdgeEffect mEdgeEffectLeft = null;
	private ArcEdgeEffect mEdgeEffectRight = null;
	private ArcEdgeEffect mEdgeEffectTop = null;
	private ArcEdgeEffect mEdgeEffectBottom = null;

	private int mEdgeLeft = 0;
	private int mEdgeRight = 0;
	private int mEdgeTop = 0;
	private int mEdgeBottom = 0;
	
	private Rect mRect = new Rect();

	public EdgeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mEdgeEffectLeft = new ArcEdgeEffect(context);
		mEdgeEffectRight = new ArcEdgeEffect(context);
		mEdgeEffectTop = new ArcEdgeEffect(context);
		mEdgeEffectBottom = new ArcEdgeEffect(context);
	}

	/**
	 * The view has no children to place; glow positions come only from setEdgeBound.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}
	
	/**
	 * The left and right glows are drawn rotated by 90 degrees, so their length spans nHeight and
	 * their depth nWidth; top and bottom take the unrotated (width, height).
	 */
	public void setEdgeBound(int l, int t, int r, int b)
	{
		int nWidth   = r - l;
		int nHeight  = b - t;
		
		mEdgeLeft    = l;
		mEdgeRight   = r;
		mEdgeTop     = t;
		mEdgeBottom  = b;
		
		mEdgeEffectLeft.setSize(nHeight, nWidth);
		mEdgeEffectRight.setSize(nHeight, nWidth);
		mEdgeEffectTop.setSize(nWidth, nHeight);
		mEdgeEffectBottom.setSize(nWidth, nHeight);
		mEdgeEffectLeft.setMinWidth(nHeight);
		mEdgeEffectRight.setMinWidth(nHeight);
		mEdgeEffectTop.setMinWidth(nWidth);
		mEdgeEffectBottom.setMinWidth(nWidth);
	}
	
	/**
	 * Returns the same Rect object each time, overwritten on every call.
	 */
	public Rect getEdgeBound()
	{
		mRect.set(mEdgeLeft, mEdgeTop, mEdgeRight, mEdgeBottom);
		return mRect;
	}
	
	/**
	 * An unmatched direction code pulls nothing. The view is redrawn only while the pulled glow
	 * still has something to show.
	 */
	public void onPull( float deltaDistance, int nDirection )
	{
		ArcEdgeEffect tempEdgeEffect = null;
		
		switch( nDirection )
		{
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
		
		if( null != tempEdgeEffect )
		{
			tempEdgeEffect.onPull(deltaDistance);
			
			if( !tempEdgeEffect.isFinished() )
			{
				invalidate();
			}
		}
	}

	/**
	 * Every side is released, and one invalidate starts the redraw if any glow still has a decay
	 * to animate.
	 */
	public void onRelease() {
		boolean newAbsorbActionWaiting = false;

		mEdgeEffectTop.onRelease();
		newAbsorbActionWaiting |= !mEdgeEffectTop.isFinished();
		mEdgeEffectBottom.onRelease();
		newAbsorbActionWaiting |= !mEdgeEffectBottom.isFinished();
		mEdgeEffectLeft.onRelease();
		newAbsorbActionWaiting |= !mEdgeEffectLeft.isFinished();
		mEdgeEffectRight.onRelease();
		newAbsorbActionWaiting |= !mEdgeEffectRight.isFinished();


		if (newAbsorbActionWaiting) {
			invalidate();
		}
	}
	
	/**
	 * Releases only the sides in the DIR_ mask and does not invalidate, so the decay is seen only
	 * at the next redraw triggered elsewhere.
	 */
	public void onRelease(int releaseSide)
	{
		if( ( releaseSide & DIR_TOP ) != 0 )
			mEdgeEffectTop.onRelease();
		
		if( ( releaseSide & DIR_LEFT ) != 0 )
			mEdgeEffectLeft.onRelease();
		
		if( ( releaseSide & DIR_RIGHT ) != 0 )
			mEdgeEffectRight.onRelease();
		
		if( ( releaseSide & DIR_BOTTOM ) != 0 )
			mEdgeEffectBottom.onRelease();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		boolean needsInvalidate = false;
		
		int nEdgeWidth   = mEdgeRight - mEdgeLeft;
		int nEdgeHeight  = mEdgeBottom - mEdgeTop;
		
		// Before setEdgeBound all bounds are 0, so nothing is drawn.
		if( nEdgeWidth != 0 && nEdgeHeight != 0 )
		{
			//Left edge
			if (mEdgeEffectLeft != null) {
				needsInvalidate |= drawLeftEdge(canvas);
			}

			if (mEdgeEffectRight != null)
			{
				needsInvalidate |= drawRightEdge(canvas);
			}			

			if( mEdgeEffectTop != null )
			{
				needsInvalidate |= drawTopEdge(canvas);
			}
			
			if( mEdgeEffectBottom != null )
			{
				needsInvalidate |= drawBottomEdge(canvas);
			}
			
			if( needsInvalidate )
			{
				invalidate();
			}
		}
	}
	
	private boolean drawLeftEdge( Canvas canvas )
	{
		boolean needsInvalidate = false;
		
		if (!mEdgeEffectLeft.isFinished())
		{
			final int restoreCount = canvas.save();
			
			// Rotating 270 degrees about the bottom-left corner points the glow's x axis up the
			// left edge and its depth axis rightward, into the view.
			canvas.translate(mEdgeLeft, mEdgeBottom);
			canvas.rotate(270);
			needsInvalidate = mEdgeEffectLeft.draw(canvas);

			canvas.restoreToCount(restoreCount);
		}
		
		return needsInvalidate;
	}
	
	private boolean drawRightEdge( Canvas canvas )
	{
		boolean needsInvalidate = false;
		
		if (!mEdgeEffectRight.isFinished())
		{
			final int restoreCount = canvas.save();
			
			final int width = getWidth() - getPaddingLeft() - getPaddingRight();
			// Rotating 90 degrees about the top-right corner runs the glow down the right edge,
			// with its depth pointing left.
			canvas.translate( mEdgeRight, mEdgeTop);
			canvas.rotate(90);
			needsInvalidate = mEdgeEffectRight.draw(canvas);
			
			canvas.restoreToCount(restoreCount);
		}							
		
		return needsInvalidate;
	}
	
	private boolean drawTopEdge( Canvas canvas )
	{
		boolean needsInvalidate = false;
		
		if( !mEdgeEffectTop.isFinished() )
		{
			final int restoreCount = canvas.save();
			
			// The top glow needs no rotation, only a shift to the top-left corner.
			canvas.translate( mEdgeLeft, mEdgeTop );
			
			needsInvalidate = mEdgeEffectTop.draw(canvas);

			canvas.restoreToCount(restoreCount);
		}
		
		return needsInvalidate;
	}
	
	private boolean drawBottomEdge( Canvas canvas )
	{
		boolean needsInvalidate = false;
		
		if (!mEdgeEffectBottom.isFinished())
		{
			final int restoreCount = canvas.save();
			
			// Rotating 180 degrees about the bottom-right corner runs the glow leftward along the
			// bottom, with its depth pointing up.
			canvas.translate( mEdgeRight, mEdgeBottom);
			canvas.rotate(180);
			
			needsInvalidate = mEdgeEffectBottom.draw(canvas);

			canvas.restoreToCount(restoreCount);
		}							
		return needsInvalidate;
	}
	

}
