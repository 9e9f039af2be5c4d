/*
 * A zoom control writes the zoom factor, pan centre and edge state here, and an image view reads
 * them back when notified.
 */
package com.arcsoft.magicshotstudio.ui.bestface.zoom;

import java.util.Observable;

/**
 * Zoom and pan of an image view, observed by the view. Pan values are fractions of the image,
 * with 0.5 meaning centred. The effect direction holds the edges the last pan or zoom ran into
 * (bits 1 left, 2 top, 4 right, 8 bottom) and reads 0 while the edge effect is disabled. Setters
 * only mark the state changed; the caller must call notifyObservers to deliver the change.
 */
public class ArcZoomState extends Observable {
    private float mZoom = 1.0f;
    private float mPanX = 0.5f;
    private float mPanY = 0.5f;
    private float mEffectOffsetX = 0;
    private float mEffectOffsetY = 0;
    private int mEffectDirection = 0;
    private boolean mEdgeEffectEnabled = false;
    private boolean mZooming = false;

    public float getZoom() {
        return mZoom;
    }

    public void setZoom(float zoom) {
        // Every setter compares first, so writing an unchanged value does not mark the state
        // changed and notifyObservers then delivers nothing.
        if (mZoom != zoom) {
            mZoom = zoom;
            setChanged();
        }
    }

    public float getPanX() {
        return mPanX;
    }

    public void setPanX(float panX) {
        if (mPanX != panX) {
            mPanX = panX;
            setChanged();
        }
    }

    public float getPanY() {
        return mPanY;
    }

    public void setPanY(float panY) {
        if (mPanY != panY) {
            mPanY = panY;
            setChanged();
        }
    }

    /**
     * Example: zoom 2 with quotient 1.5 gives 2 here and 1.33 from getZoomY.
     */
    public float getZoomX(float aspectQuotient) {
        return Math.min(mZoom, mZoom * aspectQuotient);
    }

    public float getZoomY(float aspectQuotient) {
        // One axis always gets the full zoom and the other shrinks by the quotient. For example,
        // with zoom 2 and quotient 0.5, getZoomX gives 1 and this gives 2.
        return Math.min(mZoom, mZoom / aspectQuotient);
    }

    public void setEffectOffset_X(float offsetX) {
        // The offsets do not mark the state changed; they reach observers only with the next
        // change that does.
        mEffectOffsetX = offsetX;
    }

    public void setEffectOffset_Y(float offsetY) {
        mEffectOffsetY = offsetY;
    }

    public int getEffectDirection() {
        return mEdgeEffectEnabled ? mEffectDirection : 0;
    }

    /**
     * Direction changes are stored even while the effect is disabled, but getEffectDirection hides
     * them until it is enabled.
     */
    public void setEffectDirection(int direction) {
        if (mEffectDirection != direction) {
            mEffectDirection = direction;
            setChanged();
        }
    }

    public void stopZoomEdgeEffect() {
        setEffectDirection(0);
    }

    public void setEdgeEffectEnabled(boolean enable) {
        if (mEdgeEffectEnabled != enable) {
            mEdgeEffectEnabled = enable;
            if (!enable) {
                // Disabling clears the direction, so enabling again does not bring back a stale
                // edge.
                mEffectDirection = 0;
            }
            setChanged();
        }
    }

    public boolean isZooming() {
        return mZooming;
    }

    public void startZooming() {
        // The zooming flag does not mark the state changed.
        mZooming = true;
    }

    public void stopZooming() {
        mZooming = false;
    }
}
