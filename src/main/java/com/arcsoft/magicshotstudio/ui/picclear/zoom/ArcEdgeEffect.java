package com.arcsoft.magicshotstudio.ui.picclear.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

/**
 * The glow drawn at an edge the picture is pulled against: it grows with each pull and fades out
 * once released. It is drawn below the canvas's x axis, across the width and at most height deep.
 */
public class ArcEdgeEffect {
    private static final int FADE_TIME = 400;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth;
    private int mHeight;
    private int mMinWidth;
    private float mPull;
    private long mReleaseTime;

    public ArcEdgeEffect(Context context) {
        mPaint.setColor(0xFF33B5E5);
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setMinWidth(int minWidth) {
        mMinWidth = minWidth;
    }

    /** A pull of deltaDistance, a fraction of the size; two pulls of 0.02 give the full glow. */
    public void onPull(float deltaDistance) {
        mPull = Math.min(1f, strength() + deltaDistance * 25);
        mReleaseTime = 0;
    }

    public void onRelease() {
        if (mReleaseTime == 0) {
            mPull = strength();
            mReleaseTime = SystemClock.uptimeMillis();
        }
    }

    public boolean isFinished() {
        return strength() <= 0;
    }

    /** Returns true while the glow is fading, so the caller draws again. */
    public boolean draw(Canvas canvas) {
        float strength = strength();
        float width = Math.max(mWidth, mMinWidth);
        float depth = Math.min(mHeight, width / 8) * strength;
        mPaint.setAlpha((int) (160 * strength));
        canvas.drawOval(0, -depth, width, depth, mPaint);
        return mReleaseTime != 0 && strength > 0;
    }

    private float strength() {
        if (mReleaseTime == 0) {
            return mPull;
        }
        return Math.max(0f, mPull * (1 - (SystemClock.uptimeMillis() - mReleaseTime) / (float) FADE_TIME));
    }
}
