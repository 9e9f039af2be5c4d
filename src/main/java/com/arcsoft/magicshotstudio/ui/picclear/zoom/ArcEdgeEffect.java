/*
 * A caller sizes the effect, feeds it pulls, releases it and asks isFinished to decide whether to
 * draw. The glow's depth grows with the summed pull and drops back when released.
 */
package com.arcsoft.magicshotstudio.ui.picclear.zoom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The glow drawn at an edge the picture is pulled against: a half oval along the edge that grows
 * with the pull and goes on release. Its x axis runs along the edge, and it spreads toward +y.
 * (The platform effect stretches views instead of glowing since Android 12, which shows nothing
 * on these overlay views.)
 */
public class ArcEdgeEffect {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth = 0;
    private int mHeight = 0;
    private float mPull = 0;

    public ArcEdgeEffect(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorEdgeEffect});
        // Takes the theme's edge-effect colour, with grey when the theme has none; setAlpha then
        // replaces that colour's alpha with half.
        mPaint.setColor(a.getColor(0, 0xff666666));
        mPaint.setAlpha(0x80);
        a.recycle();
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setMinWidth(int minWidth) {
    }

    public void onPull(float deltaDistance) {
        // Adds the pull's size whatever its sign, capped at 1.
        mPull = Math.min(1f, mPull + Math.abs(deltaDistance));
    }

    public void onRelease() {
        mPull = 0;
    }

    public boolean isFinished() {
        return mPull == 0;
    }

    /** Draws the glow; returns false, as it changes only when pulled or released. */
    public boolean draw(Canvas canvas) {
        // Depth is the shorter side times 0.1 plus the pull, up to 0.5. For example, on 400x200 a
        // pull of 0 gives 20, a pull of 0.25 gives 70 and a pull of 0.4 or more gives 100.
        float height = Math.min(mWidth, mHeight) * Math.min(0.5f, 0.1f + mPull);
        // The oval is centred on the edge line y=0, so only its lower half lies toward +y.
        canvas.drawOval(0, -height, mWidth, height, mPaint);
        return false;
    }
}
