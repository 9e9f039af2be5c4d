/*
 * setIsSelected flips the flag and invalidates, so the focus frame appears or disappears on the
 * next draw, drawn on top of the ordinary image.
 */
package com.arcsoft.magicshotstudio.ui.bestface.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.arcsoft.magicshotstudio.R;

/**
 * A candidate face of the strip; while selected it is framed in the focus colour.
 */
public class FaceItemView extends ImageView {
    private final Paint mPaint = new Paint();
    private boolean mIsSelected = false;

    public FaceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is twice the circle width, and onDraw insets the frame by half of it.
        mPaint.setStrokeWidth(2 * getResources().getDimensionPixelSize(R.dimen.bestface_circle_width));
        mPaint.setColor(getResources().getColor(R.color.bestface_focus_circle_color));
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsSelected) {
            // Insetting by half the stroke keeps the whole stroke inside the view. For example, a
            // 6 px stroke on a 100 px item runs from 0 to 6 and from 94 to 100.
            float half = mPaint.getStrokeWidth() / 2;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mPaint);
        }
    }
}
