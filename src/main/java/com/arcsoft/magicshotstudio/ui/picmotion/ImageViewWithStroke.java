/*
 * An ImageView that draws a one-pixel dark grey outline around its drawing rectangle. The outline
 * is drawn after the image, so it sits on top. All three constructors set up the same stroke
 * paint.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewWithStroke extends ImageView
{
	private Paint mPaint = null;
	
	public ImageViewWithStroke(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
	}

	public ImageViewWithStroke(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
	}

	public ImageViewWithStroke(Context context)
	{
		super(context);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
	}

	protected void onDraw(Canvas canvas)
	{
		mPaint.setColor(0xff3f3f3f);
		Rect stroke_rect = new Rect();
		getDrawingRect(stroke_rect);
		// The image is drawn first, then the outline, so the image cannot cover the border.
		super.onDraw(canvas);
		canvas.drawRect(stroke_rect, mPaint);
	}
}
