/*
 * An ImageView that builds a one-pixel, stroke-style Paint in each of its three constructors.
 * onDraw sets that paint to a fixed dark grey and reads the view's drawing bounds, then leaves the
 * image drawing to ImageView.
 */
package com.arcsoft.magicshotstudio.ui.drama;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewWithStroke extends ImageView
{
	private Paint mPaint = null;

	public ImageViewWithStroke(Context context) {
		super(context);
		mPaint = null;
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
	}

	public ImageViewWithStroke(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = null;
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
	}

	public ImageViewWithStroke(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint = null;
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
	}

	/**
	 * Runs on every redraw. The Paint is reused between calls, while a new Rect is allocated each
	 * call.
	 */
	protected void onDraw(Canvas canvas) {
		mPaint.setColor(0xFF3F3F3F);
		Rect stroke_rect = new Rect();
		this.getDrawingRect(stroke_rect);
		super.onDraw(canvas);
	}
}
