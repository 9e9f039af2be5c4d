package com.arcsoft.magicshotstudio.ui.drama;

import java.util.Observable;

/**
 * Zoom and pan for an image view. Pan values are fractions of the image, with 0.5 meaning centred.
 * Setters only mark the state changed; the caller must call notifyObservers to deliver the change.
 */
public class ImageZoomState extends Observable {
    private static final String TAG = "ArcImageZoomState";
    private float mZoom = 1.0f;
    private float mPanX = 0.5f;
    private float mPanY = 0.5f;
    private float ESPINON = 0.000001f;
    private float mAspectQuotient = 0.0f;

    //The max and min values of zoom value
    private float mMaxZoom = 8.0f;
    private float mMinZoom = 1.0f;

    public float getZoom() {
        return mZoom;
    }

    public boolean minZoom() {
        return mZoom <= mMinZoom;
    }

    /**
     * Changes within ESPINON are ignored. Values at or below mMinZoom clamp to it, and values at
     * or above mMaxZoom clamp to mMaxZoom. Returning to minimum zoom recentres the pan.
     */
    public void setZoom(float zoom) {
        if (Math.abs(mZoom - zoom) > ESPINON) {
            if (zoom < mMaxZoom && zoom > mMinZoom) {
                mZoom = zoom;
            } else if (zoom <= mMinZoom) {
                mZoom = mMinZoom;
            } else {
                mZoom = mMaxZoom;
            }
            if (Math.abs(mZoom - mMinZoom) <= ESPINON) {
                mPanX = .5f;
                mPanY = .5f;
            }
            //mark the state as changed for observers
            setChanged();
        }
    }

    public float getPanX() {
        return mPanX;
    }

    /**
     * Panning is ignored at minimum zoom, so the image stays centred.
     */
    public void setPanX(float panX) {
        if (Math.abs(mZoom - mMinZoom) <= ESPINON) {
            return;
        }
        if (Math.abs(mPanX - panX) > ESPINON) {
            mPanX = panX;
            //mark the state as changed for observers
            setChanged();
        }
    }

    public float getPanY() {
        return mPanY;
    }

    public void setPanY(float panY) {
        if (Math.abs(mZoom - mMinZoom) <= ESPINON) {
            return;
        }
        if (Math.abs(mPanY - panY) > ESPINON) {
            mPanY = panY;
            //mark the state as changed for observers
            setChanged();
        }
    }

    /**
     * Also records aspectQuotient for getAspectQuotient, which returns 0 until one of these is
     * first called. Example: zoom 2 with quotient 1.5 gives 2 here and 1.33 from getZoomY.
     */
    public float getZoomX(float aspectQuotient) {
        mAspectQuotient = aspectQuotient;
        return Math.min(mZoom, mZoom * aspectQuotient);
    }

    public float getZoomY(float aspectQuotient) {
        mAspectQuotient = aspectQuotient;
        return Math.min(mZoom, mZoom / aspectQuotient);
    }

    public float getAspectQuotient() {
        return mAspectQuotient;
    }

    public float getMinZoom() {
        return mMinZoom;
    }

    public float getMaxZoom() {
        return mMaxZoom;
    }
}
